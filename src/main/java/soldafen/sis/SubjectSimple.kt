/*
 * Serializable subject record holding identifying strings plus semester-keyed data.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Nothing here requires the semesterSpecific keys to match the semesters set.
 */
@Serializable
data class SubjectSimple(
        val id: String,
        val name: String,
        val semesters: Set<Semester>,
        val semesterSpecific: Map<Semester, SemesterSpecificSubjectInfo>,
        val department: String,
        val faculty: String
)
