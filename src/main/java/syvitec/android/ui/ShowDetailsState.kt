/*
 * Creates a new Boolean Compose state, starting false, on each call.
 */
package syvitec.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowDetailsState : () -> MutableState<Boolean> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
