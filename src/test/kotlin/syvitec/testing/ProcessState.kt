package syvitec.testing

import syvitec.android.ui.GlobalState
import syvitec.android.ui.Screen
import syvitec.android.ui.ScreenStack

/**
 * Clears what a new process of the app would not have: GlobalState outlives a test in this JVM,
 * while stored data (database, files, preferences) is Robolectric's and new for each test.
 */
fun resetProcessState() {
    GlobalState.screenStack = ScreenStack(Screen.Overview)
    GlobalState.sisClient = null
    GlobalState.sisLoggedIn = false
    GlobalState.assignmentServices.clear()
    GlobalState.diskLruCache = null
}
