/*
 * Menu action that passes a new Assignments screen with All grouping, keeping the current
 * showHidden flag, to the global screen stack's swapTop, then closes the menu.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen

private class SwapToAllGrouping(private val showHidden: Boolean, private val menuShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        GlobalState.screenStack.swapTop(
            Screen.Assignments(
                Screen.Assignments.Grouping.All,
                showHidden
            )
        )
        menuShown.value = false
    }
}
