/*
 * Text field bound to the shared subject ID, where the change callback is remembered per state
 * object so recomposition reuses it.
 */
package syvitec.android.ui.screens

import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SubjectField(subjectId: MutableState<String>) {
  TextField(value = subjectId.value, onValueChange = remember(subjectId) {
    OnSubjectChange(subjectId)
  }, label = { Text("SIS subject ID") })
}
