/*
 * Menu action that hands swapTop an Assignments screen grouped by course, carrying showHidden
 * over, and then sets menuShown to false.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState

import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen

private class SwapToCourseGrouping(private val showHidden: Boolean, private val menuShown: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        GlobalState.screenStack.swapTop(
            Screen.Assignments(Screen.Assignments.Grouping.ByCourse, showHidden)
        )
        menuShown.value = false
    }
}
