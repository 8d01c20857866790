/*
 * Pairs each given course, in order, with the account's saved mapping for that course, reading the
 * database on every call.
 */
package syvitec.android.ui.screens

import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.ui.GlobalState

internal class CoursesWithBindings(
  val accountId: Long,
  val courses: List<Course>,
) : Function0<List<Pair<Course, AssignmentCourseMappings?>>> {
  override fun invoke(): List<Pair<Course, AssignmentCourseMappings?>> {
    // Saved mappings of the account, keyed by course id
    val saved = GlobalState.database!!.assignmentCourseMappingsQueries.selectByAccount(
      accountId
    ).executeAsList().associateBy({ it.courseId }, {it})
    // A course with no saved row is paired with null, so no course is dropped from the result.
    return courses.map { course ->
      Pair(first = course, second = saved[course.id])
    }
  }
}
