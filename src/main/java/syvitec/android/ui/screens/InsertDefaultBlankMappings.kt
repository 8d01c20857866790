/*
 * Runs the insertDefaultBlank query once per course for the account; an empty list writes nothing.
 */
package syvitec.android.ui.screens

import soldafen.Course
import syvitec.android.ui.GlobalState

internal fun insertDefaultBlankMappings(courses: List<Course>, accountId: Long) {
  for (course in courses) {
    GlobalState.database!!.assignmentCourseMappingsQueries.insertDefaultBlank(
      accountId,
      course.id,
    )
  }
}
