/*
 * Pairs an account id with an assignment id, as hiddenAssignments returns.
 */
package syvitec

data class HiddenAssignments(
  val accountId: Long,
  val assignmentId: String
) {
  override fun toString(): String = """
  |HiddenAssignments [
  |  accountId: $accountId
  |  assignmentId: $assignmentId
  |]
  """.trimMargin()
}
