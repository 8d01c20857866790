package soldafen.sis

import kotlinx.serialization.Serializable

/**
 * Data about subject's statistics and student numbers.
 * @property preliminarilyEnrolled preliminary enrollments (in both winter and summer semesters)
 * @property scheduled number of students who are scheduled for the subject at the moment of retrieval (in winter semester)
 * @property enrolledWithoutCompleted number of students who are not scheduled but have enrolled the subject (in summer semester)
 * @property completed number of students who have completed the subject (in both winter and summer semesters)
 * @property successPercentage a percentage of how many students were successful at completing the subject (in both winter and summer semesters)
 * @property averageMark average mark received by students upon completing the subject (in both winter and summer semesters)
 * @property examined number of examined students (in both winter and summer semesters)
 * @property averageAttempts an average number of attempts it takes to pass
 */
@Serializable
data class SubjectStatistics(
    val preliminarilyEnrolled: Int,
    val scheduled: Int,
    val enrolledWithoutCompleted: Int,
    val completed: Int,
    val successPercentage: Float,
    val averageMark: Float?,
    val examined: Int?,
    val averageAttempts: Float?
)
