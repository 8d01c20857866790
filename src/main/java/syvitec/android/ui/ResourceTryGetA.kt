package syvitec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that runs tryGet with its getter, result state and timeout state.
 */
internal class ResourceTryGetA<T>(
  private val resGetter: () -> T,
  private val res: MutableState<LoadingResource<T>>,
  private val timeout: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    tryGet(resGetter, res, timeout)
  }
}
