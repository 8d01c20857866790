/*
 * Text-change callback that copies each edit into the shared subject ID state.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

internal class OnSubjectChange(val subjectId: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) {
    subjectId.value = it
  }
}
