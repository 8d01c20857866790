package syvitec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same as ResourceTryGetA: it runs withResourceKeyedTryGet on the three captured values.
 */
internal class ResourceTryGetC(
  private val resGetter: () -> CachedResource<*>?,
  private val res: MutableState<CachedResource<Any>?>,
  private val timeout: MutableState<Any?>,
) : suspend CoroutineScope.() -> Unit {
  override suspend fun invoke(p1: CoroutineScope) {
    withResourceKeyedTryGet(resGetter, res, timeout)
  }
}
