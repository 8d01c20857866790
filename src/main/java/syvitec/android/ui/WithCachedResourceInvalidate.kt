/*
 * Callback that sets the captured invalidate state to true each time it runs.
 */
package syvitec.android.ui

import androidx.compose.runtime.MutableState

internal class WithCachedResourceInvalidate(
  private val invalidate: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    invalidate.value = true
  }
}
