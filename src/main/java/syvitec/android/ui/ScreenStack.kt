/*
 * Holds navigation history as a list in Compose state, with the last element as the top; each
 * operation assigns a new list, so readers recompose.
 */
package syvitec.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Actually, you flashlight dummy, this is just a stack.
 */
class ScreenStack (val default: Screen) {
    var stack by mutableStateOf(listOf(default))
    fun top() = stack.last()

    fun push(s: Screen) {
        stack += s
    }
    /**
     * On a one-screen stack this leaves the list empty, and top() then throws
     * NoSuchElementException.
     */
    fun pop() {
        stack = stack.dropLast(1)
    }
    fun swapTop(newTop: Screen) {
        stack = stack.dropLast(1) + newTop
    }
    fun clear(newBottom: Screen) {
        stack = listOf(newBottom)
    }
}
