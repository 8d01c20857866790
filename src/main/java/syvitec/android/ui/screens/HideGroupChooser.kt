/*
 * Click action that closes the group chooser by clearing its shared flag.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

private class HideGroupChooser(val groupChooserShown: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    groupChooserShown.value = false
  }
}
