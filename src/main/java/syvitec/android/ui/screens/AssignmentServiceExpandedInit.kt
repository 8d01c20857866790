/*
 * Returns a newly created Compose Boolean state, initially false, on each call.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun AssignmentServiceExpandedInit(): MutableState<Boolean> {
    return mutableStateOf(false)
}
