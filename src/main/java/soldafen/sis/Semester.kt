/*
 * Names the winter and summer semesters, serializable with kotlinx.serialization.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
enum class Semester {
    Winter,
    Summer
}
