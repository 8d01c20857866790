/*
 * Holds the full description of one subject as an immutable, serializable value: its names and
 * identifier, organizing units, credits, the semesters it is offered in with per-semester details,
 * enrolment limits, requisite and replacement relations, bilingual texts, and statistics keyed by
 * academic year and semester.
 */
package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * The serialization plugin builds a serializer from the constructor. No property has a default
 * value, so decoding under default settings rejects input that omits any field, including note.
 * Every referenced type needs its own serializer.
 */
@Serializable
data class SubjectDetail(
    /** Name of the subject in current language */
    val name: String,

    /** ID of the subject */
    val id: String,

    /** Name of the subject in English */
    val englishName: String,

    val department: NamedWithId,

    val faculty: NamedWithId,

    val validity: String,

    val semesters: Set<Semester>,

    val credits: Int,

    val semesterSpecific: Map<Semester, SemesterSpecificSubjectInfo>,

    val capacity: SubjectAttendance,

    val minStudentNum: SubjectAttendance,

    val isTaught: Boolean,

    val language: String,

    val teachingMethod: String,

    val links: List<String>,

    val note: String?,

    val guarantors: List<NamedWithId>,

    val classes: List<NamedWithId>,

    val classificationCategories: List<NamedWithId>,

    val prerequisites: List<RequisiteGroup>,

    val corequisites: List<RequisiteGroup>,

    val incompatibleSubjects: List<NamedWithId>,

    val incompatibleForSubjects: List<NamedWithId>,

    val replacementSubjects: List<NamedWithId>,

    val replacementForSubjects: List<NamedWithId>,

    val annotation: BilingualText,

    val subjectGoals: BilingualText,

    val completionRequirements: BilingualText,

    val literature: BilingualText,

    val teachingMethods: BilingualText,

    val examRequirements: BilingualText,

    val syllabus: BilingualText,

    val entryRequirements: BilingualText,

    val statistics: Map<Pair<AcademicYear, Semester>, SubjectStatistics>
)
