package syvitec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that runs withResourceKeyedTryGet with its getter, result state and timeout
 * state.
 */
internal class ResourceTryGetA(
  private val resGetter: () -> CachedResource<*>?,
  private val res: MutableState<CachedResource<Any>?>,
  private val timeout: MutableState<Any?>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(p1: CoroutineScope) {
    withResourceKeyedTryGet(resGetter, res, timeout)
  }
}
