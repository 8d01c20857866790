/*
 * Pairs Compose state with a calculation; recompute() reruns it and stores the result, so readers
 * of value recompose.
 */
package syvitec.android.ui

import androidx.compose.runtime.MutableState

class Recomputable<T> (val state: MutableState<T>, val calculation: () -> T) {
    val value
        get() = state.value
    fun recompute() {
        state.value = calculation()
    }
}
