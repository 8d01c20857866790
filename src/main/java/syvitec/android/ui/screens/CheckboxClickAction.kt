package syvitec.android.ui.screens

import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.ui.Recomputable

/**
 * Toggles visibility from the binding captured at construction, not from a fresh database read.
 */
private class CheckboxClickAction(
  val binding: AssignmentCourseMappings?,
  val course: Course,
  val accountId: Long,
  val coursesWithBindings: Recomputable<List<Pair<Course, AssignmentCourseMappings?>>>,
) : () -> Unit {
  override fun invoke() {
    // A missing binding counts as not visible, so a click makes it visible.
    onCheckboxClick(
      course,
      accountId,
      coursesWithBindings,
      binding?.visible != 1L
    )
  }
}
