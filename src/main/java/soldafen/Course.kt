/*
 * Serializable value pair of a course's name and its id string.
 */
package soldafen

import kotlinx.serialization.Serializable

@Serializable
data class Course(val name: String, val id: String)
