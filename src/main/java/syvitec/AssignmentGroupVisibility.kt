/*
 * Holds a visibility value, kept as a Long, for one named assignment group in an account's course.
 */
package syvitec

data class AssignmentGroupVisibility(
  val accountId: Long,
  val courseId: String,
  val assignmentGroupName: String,
  val visible: Long
) {
  override fun toString(): String = """
  |AssignmentGroupVisibility [
  |  accountId: $accountId
  |  courseId: $courseId
  |  assignmentGroupName: $assignmentGroupName
  |  visible: $visible
  |]
  """.trimMargin()
}
