/*
 * Serializable pair of Attendance values, one for lectures and one for seminars.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

@Serializable
data class SubjectAttendance(val lecture: Attendance, val seminar: Attendance)
