/*
 * Creates a fresh observable Compose Boolean state whose initial value is false.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun AssignmentCourseExpandedInit(): MutableState<Boolean> {
    return mutableStateOf(false)
}
