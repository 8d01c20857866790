/*
 * Robolectric tests that drive MainActivity through the Compose rule against the StandIns servers,
 * which every test instance starts after resetProcessState clears what GlobalState kept from
 * earlier tests in this JVM. Each test that stops the servers, or freezes them with SIGSTOP, does
 * so inside try and restores them in finally, so a failed assertion never leaves the next test
 * without servers. Text is matched as a substring, so "Last updated" also matches the full
 * timestamped line.
 */
package syvitec.android.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.os.Process
import androidx.test.core.app.ActivityScenario
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import soldafen.sis.UserInfo
import syvitec.android.getCachedValueOrNull
import syvitec.testing.StandIns
import syvitec.testing.resetProcessState

/** Cached data, loading states and the crash screen. */
@RunWith(RobolectricTestRunner::class)
class CachedLoadingCrashTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs at construction, before the rule launches the activity, so MainActivity starts from
     * reset state with the servers already reachable; StandIns.start returns at once if they
     * already run.
     */
    init {
        resetProcessState()
        StandIns.start()
    }

    /**
     * Returns a Boolean instead of asserting, so it can also check that a text is absent.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 20 s pass without the text, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }

    /**
     * Waits until the drawer shows the link, so the caller's click finds it.
     */
    private fun openMenu(link: String) {
        rule.onNodeWithContentDescription("Open menu").performClick()
        waitFor(link)
    }

    private fun open(link: String) {
        openMenu(link)
        rule.onNodeWithText(link).performClick()
    }

    /** SIGSTOP or SIGCONT to the stand-ins: a server that takes connections but does not answer. */
    private fun signalStandIns(signal: String) = ProcessHandle.current().children()
        .filter { it.info().command().orElse("").endsWith("/java") }
        .forEach { ProcessBuilder("kill", "-$signal", "${it.pid()}").start().waitFor() }

    @Test
    fun cachedScreenShowsStoredTimeRefreshesAndOutlivesTheServer() {
        GlobalState.loginSis("novak", "heslo123")
        // A lambda, so each call reads the cache anew.
        val stored = { getCachedValueOrNull<UserInfo>("sis-self-user-info")?.stored }
        // Short localized style in the system zone, the same text the screen is expected to show.
        val format = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault())
        open("User Info")
        rule.waitUntil(20_000) { stored() != null }
        val first = stored()!!
        waitFor("Last updated: ${format.format(first)}")
        // The refresh icon reloads from the server and stores the value anew.
        Thread.sleep(1_100)
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitUntil(20_000) { stored()!! > first }
        val second = stored()!!
        waitFor("Last updated: ${format.format(second)}")
        StandIns.stop()
        try {
            // With the server gone a refresh fails, and the stored value stays.
            rule.onNodeWithContentDescription("Refresh").performClick()
            // waitForIdle and the extra second give the failing refresh time to end before the
            // checks.
            rule.waitForIdle()
            Thread.sleep(1_000)
            waitFor("Last updated: ${format.format(second)}")
            assertEquals(false, shown("Loading failed!"))
            assertEquals(second, stored())
        } finally {
            StandIns.start()
        }
    }

    @Test
    fun loadingFailedAndTimedOut() {
        GlobalState.loginSis("novak", "heslo123")
        // Opens the drawer while the servers still answer; the click on Schedule comes only after
        // they stop.
        openMenu("Schedule")
        StandIns.stop()
        try {
            rule.onNodeWithText("Schedule").performClick()
            waitFor("Loading failed!")
            rule.onNodeWithText("Show details").performClick()
            // The details show the exception's class name.
            waitFor("ConnectException")
        } finally {
            StandIns.start()
        }
        // Retry runs after the servers are back, so the load succeeds.
        rule.onNodeWithText("Retry").performClick()
        waitFor("Last updated")
        // The frozen servers accept connections but never answer, so the load stays in Loading
        // until the timeout.
        signalStandIns("STOP")
        try {
            open("User Info")
            waitFor("Loading...")
            waitFor("Loading timed out!")
            rule.onNodeWithText("Retry").assertExists()
            // Wait longer returns the screen to Loading instead of starting over.
            rule.onNodeWithText("Wait longer").performClick()
            waitFor("Loading...")
        } finally {
            signalStandIns("CONT")
        }
        waitFor("Last updated")
        // After thawing, the load must finish without the timeout message coming back.
        Thread.sleep(1_000)
        assertEquals(false, shown("Loading timed out!"))
    }

    @Test
    fun crashOpensCrashScreenWithStackTrace() {
        // A login with no network is no crash: the check fails.
        StandIns.stop()
        try {
            open("Settings")
            rule.onNodeWithText("UK SIS").performClick()
            rule.onNodeWithText("Username").performTextInput("novak")
            rule.onNodeWithText("Password").performTextInput("heslo123")
            rule.onNodeWithText("Log in").performClick()
            waitFor("Invalid credentials!")
        } finally {
            StandIns.start()
        }
        // An uncaught exception opens CrashActivity and ends the process.
        Thread { throw IllegalStateException("a fault") }.start()
        // Robolectric records the activities the app starts instead of launching them.
        val app = shadowOf(rule.activity.application)
        rule.waitUntil(20_000) { app.peekNextStartedActivity() != null }
        val crash = app.nextStartedActivity
        assertEquals(CrashActivity::class.java.name, crash.component?.className)
        // The crash handler must also kill the process, which ShadowProcess records.
        rule.waitUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) }
        // Launches the recorded intent so the crash screen can be checked.
        ActivityScenario.launch<CrashActivity>(crash)
        waitFor("App crashed!")
        rule.onNodeWithText("Show details").performClick()
        waitFor("IllegalStateException: a fault")
    }
}
