/*
 * Checks that a fresh MainActivity starts on Overview and that the drawer lists Assignments and
 * leads to Settings, which shows UK CAS. resetProcessState runs at construction, so what
 * GlobalState kept from other tests in this JVM cannot change the start screen.
 */
package syvitec.android.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syvitec.testing.resetProcessState

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        resetProcessState()
    }

    @Test
    fun startsOnOverviewAndDrawerOpensSettings() {
        // onFirst, because Overview may match more than one node, which onNodeWithText would
        // reject.
        rule.onAllNodesWithText("Overview").onFirst().assertExists()
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onNodeWithText("Assignments").assertExists()
        rule.onNodeWithText("Settings").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("UK CAS").assertExists()
    }
}
