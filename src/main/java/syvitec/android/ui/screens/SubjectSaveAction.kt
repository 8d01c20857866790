/*
 * Writes the current subject ID text into the account's mapping for one course, then recomputes
 * the shared course list.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.ui.GlobalState
import syvitec.android.ui.Recomputable

internal class SubjectSaveAction(
  val course: Course,
  val accountId: Long,
  val coursesWithBindings: Recomputable<List<Pair<Course, AssignmentCourseMappings?>>>,
  val subjectId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    GlobalState.database!!.assignmentCourseMappingsQueries.updateSisSubjectId(
      subjectId.value,
      accountId,
      course.id,
    )
    // Recomputing after the write lets readers of the list see the new subject ID.
    coursesWithBindings.recompute()
  }
}
