/*
 * Exposes a MutableState<LoginState> as a function; each call replaces the held value.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

private class LoginStateStore(
  private val state: MutableState<LoginState>
) : (LoginState) -> Unit {
  override fun invoke(newState: LoginState) {
    state.value = newState
  }
}
