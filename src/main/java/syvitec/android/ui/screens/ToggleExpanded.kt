/*
 * Click action that flips the shared expanded flag each time.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleExpanded(val expanded: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    expanded.value = !expanded.value
  }
}
