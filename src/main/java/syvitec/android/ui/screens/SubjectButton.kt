/*
 * Shows a Save button whose click stores the typed subject ID for this course and account, then
 * recomputes the shared course list so the change shows.
 */
package syvitec.android.ui.screens

import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import soldafen.Course
import syvitec.AssignmentCourseMappings
import syvitec.android.ui.Recomputable

@Composable
internal fun SubjectButton(
  course: Course,
  accountId: Long,
  coursesWithBindings: Recomputable<List<Pair<Course, AssignmentCourseMappings?>>>,
  subjectId: MutableState<String>,
) {
  Button(onClick = SubjectSaveAction(course, accountId, coursesWithBindings, subjectId)) {
    Text("Save")
  }
}
