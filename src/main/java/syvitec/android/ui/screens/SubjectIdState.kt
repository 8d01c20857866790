/*
 * Creates the editable subject ID state, seeded from the mapping's SIS subject ID, or empty when
 * there is no mapping.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import syvitec.AssignmentCourseMappings

private class SubjectIdState(val binding: AssignmentCourseMappings?) : Function0<MutableState<String>> {
  override fun invoke(): MutableState<String> {
    return mutableStateOf(value = binding?.sisSubjectId ?: "")
  }
}
