/*
 * Holds one assignment's visibility for an account, kept as a Long rather than a Boolean.
 */
package syvitec

data class AssignmentVisibility(
  val accountId: Long,
  val assignmentId: String,
  val visible: Long
) {
  override fun toString(): String = """
  |AssignmentVisibility [
  |  accountId: $accountId
  |  assignmentId: $assignmentId
  |  visible: $visible
  |]
  """.trimMargin()
}
