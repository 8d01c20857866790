/*
 * Pairs an account id with a course id, as visibleCourses returns.
 */
package syvitec

data class VisibleCourses(
  val accountId: Long,
  val courseId: String
) {
  override fun toString(): String = """
  |VisibleCourses [
  |  accountId: $accountId
  |  courseId: $courseId
  |]
  """.trimMargin()
}
