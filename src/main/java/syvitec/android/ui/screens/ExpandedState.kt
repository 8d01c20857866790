/*
 * Creates a new observable Compose flag set to false each time it is invoked.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ExpandedState : Function0<MutableState<Boolean>> {
  override fun invoke(): MutableState<Boolean> {
    return mutableStateOf(false)
  }
}
