/*
 * Creates a new observable Compose Boolean state holding false, one per call.
 */
package syvitec.android.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun AssignmentCourseInvalidateInit(): MutableState<Boolean> {
    return mutableStateOf(false)
}
