/*
 * Represents an academic year by its starting year; toString renders it as start/start+1.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
data class AcademicYear(val startYear: Int) {
    override fun toString(): String = "$startYear/${startYear + 1}"
}
