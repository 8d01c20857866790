/*
 * Adapts a checkbox's checked-change callback to onCheckboxClick, passing along the course,
 * account and shared recomputable list with the new checked value.
 */
package syvitec.android.ui.screens

import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.ui.Recomputable

private class CheckboxChangeHandler(
  val course: Course,
  val accountId: Long,
  val coursesWithBindings: Recomputable<List<Pair<Course, AssignmentCourseMappings?>>>,
) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    onCheckboxClick(
      course,
      accountId,
      coursesWithBindings,
      checked,
    )
  }
}
