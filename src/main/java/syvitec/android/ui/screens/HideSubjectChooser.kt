/*
 * Click action that closes the subject chooser by clearing its shared flag.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

private class HideSubjectChooser(val subjectChooserShown: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    subjectChooserShown.value = false
  }
}
