/*
 * Holds one course's settings for an account: a visibility value kept as a Long and an optional
 * sisSubjectId.
 */
package syvitec

data class AssignmentCourseMappings(
  val accountId: Long,
  val courseId: String,
  val visible: Long,
  val sisSubjectId: String?
) {
  override fun toString(): String = """
  |AssignmentCourseMappings [
  |  accountId: $accountId
  |  courseId: $courseId
  |  visible: $visible
  |  sisSubjectId: $sisSubjectId
  |]
  """.trimMargin()
}
