package syvitec.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same as ResourceTryGetA: it runs tryGet on the three captured values.
 */
internal class ResourceTryGetC<T>(
  private val resGetter: () -> T,
  private val res: MutableState<LoadingResource<T>>,
  private val timeout: MutableState<Long>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    tryGet(resGetter, res, timeout)
  }
}
