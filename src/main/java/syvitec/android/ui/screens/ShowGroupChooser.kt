/*
 * Click action that opens the group chooser by setting its shared flag.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

private class ShowGroupChooser(val groupChooserShown: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    groupChooserShown.value = true
  }
}
