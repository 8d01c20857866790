package syvitec.android.assignments

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import syvitec.android.ui.GlobalState
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syvitec.android.ui.MainActivity
import syvitec.testing.StandIns
import syvitec.testing.resetProcessState

typealias Rule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity under Robolectric as a new process of the app would start it, the stand-ins serving. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:org.junit.Rule
    val rule = createAndroidComposeRule<MainActivity>()

    init {
        resetProcessState()
        StandIns.start()
    }
}

/** Waits until a node with this text (or content description) is shown. */
@OptIn(ExperimentalTestApi::class)
fun Rule.waitFor(text: String, timeout: Long = 20_000) =
    waitUntilAtLeastOneExists(hasText(text) or hasContentDescription(text), timeout)

/** Taps the first node with this text or content description, once it is shown. */
fun Rule.tap(text: String) {
    waitFor(text)
    val node = onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
    try { node.performScrollTo() } catch (_: AssertionError) {}
    node.performClick()
    waitForIdle()
}

/** Types into the text field labelled so. */
fun Rule.type(label: String, text: String) {
    onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextReplacement(text)
    waitForIdle()
}

fun Rule.back() {
    runOnUiThread { activity.onBackPressed() }
    waitForIdle()
}

/**
 * Stores, as the account screens do, a UK CAS account (id 1) and novak's Postal Owl (2), ReCodex
 * with the CAS credentials (3) and Moodle (4) accounts, with these courses visible.
 */
fun storeAccounts(moodlePassword: String = "heslo123", vararg visible: Pair<Long, String>) {
    val db = GlobalState.database!!.accountQueries
    db.insert("UkCas", null, null, "novak", "heslo123", "")
    db.insert("PostalOwl", "Owl", null, "novak", "heslo123", "")
    db.insert("Recodex", null, 1, null, null, "")
    db.insert("Moodle", "Moodle", null, "novak", moodlePassword, "https://localhost/")
    for ((account, course) in visible) with(GlobalState.database!!.assignmentCourseMappingsQueries) {
        insertDefaultBlank(account, course)
        updateVisibility(1, account, course)
    }
}

/** Logs the stored accounts in as the app does at start. */
fun Rule.logIn() {
    GlobalState.tryLoginAssignmentServices()
    waitUntil(20_000) { GlobalState.assignmentServices.size == 3 }
}

const val ADS = "Algoritmy a datové struktury 1 (2026/27)"
const val PROG = "Programování 1 - cvičení (St 10:40)"
const val PROG_ID = "c0de0001-0000-4000-8000-000000000001"
const val ADS_ID = "ads1-2026"
