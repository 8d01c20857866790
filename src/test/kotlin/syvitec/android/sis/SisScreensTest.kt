/*
 * Tests the SIS screens through MainActivity, launched by hand with ActivityScenario under an
 * empty Compose rule so that restart() can close it and launch a new one. Before each test, the
 * init block runs StandIns.start() and clears the process state. After each test, close() waits
 * for loading to end before closing the activity. Helpers match text by substring, click the first
 * match, pick a card by its texts together, open drawer links, fill fields and log accounts in
 * from Settings. Some expectations are read first through the library on the same data, so they
 * follow whatever today is.
 */
package syvitec.android.sis

import android.view.View
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.android.material.R
import com.google.android.material.textfield.TextInputLayout
import androidx.fragment.app.DialogFragment
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import soldafen.sis.AcademicYear
import soldafen.sis.Semester
import soldafen.sis.SisClient
import soldafen.sis.getSelfDailySchedule
import soldafen.sis.getSemesterStartDates
import syvitec.android.ui.GlobalState
import syvitec.android.ui.MainActivity
import syvitec.android.ui.screens.dailyScheduleForDay
import syvitec.testing.StandIns
import syvitec.testing.resetProcessState

/** The SIS screens (the drawer's SIS links, User Info, Schedule, Daily Schedule, Scheduled class, Overview) through MainActivity, against the stand-ins' sample data. */
@RunWith(RobolectricTestRunner::class)
class SisScreensTest {
    /**
     * The activity is launched by start(), not by the rule, so the rule starts with no content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * JUnit creates a new instance per test, so this runs before every test.
     */
    init {
        StandIns.start()
        resetProcessState()
    }

    private fun start() {
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Ends on a loaded screen: a load still running when the activity closes leaves this JVM's Compose never idle. */
    @After
    fun close() {
        rule.waitUntil(20_000) { !shown("Loading...") }
        app.close()
    }

    /** A new process on the same stored data: a new activity with the in-memory state cleared. */
    private fun restart() {
        // Only the activity and the in-memory state are replaced. The stored accounts and saved
        // tokens stay for the next start, which the start-up login test relies on.
        app.close()
        resetProcessState()
        start()
    }

    /**
     * A substring match, so labels such as "State: " are found inside longer texts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * Clicks without waiting, so callers wait for the text first where it may not be shown yet.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Matches clickable nodes whose merged text has all the given parts. It needs at least one
     * text, since reduce throws on an empty list.
     */
    private fun card(vararg texts: String) = rule.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b } and hasClickAction())

    private fun drawer(link: String) {
        rule.onNodeWithContentDescription("Open menu").performClick()
        val node = hasContentDescription(link) and hasClickAction()
        // The drawer's links appear after the menu opens, so the click waits until one exists.
        rule.waitUntil(20_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(node).performClick()
    }

    /**
     * Clearing first makes the typed text replace the field's content.
     */
    private fun field(label: String, text: String) = rule.onNodeWithText(label).run { performTextClearance(); performTextInput(text) }

    private fun account(screen: String, user: String, password: String, state: String = "Logged in!") {
        drawer("Settings")
        tap(screen)
        field("Username", user)
        field("Password", password)
        tap("Log in")
        waitFor(state)
    }

    /**
     * The User Info link serves as the mark that the drawer shows the SIS links.
     */
    private fun drawerHasSisLinks() = rule.onAllNodes(hasContentDescription("User Info") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()

    /** Picks the day in the Daily Schedule header's date picker, typed in its text input mode. */
    private fun pickDay(day: LocalDate) {
        tap("Daily Schedule")
        rule.waitForIdle()
        // Looks the view up on the activity's thread in the dialog fragment tagged "Pick a day";
        // v!! fails the test if it is not found.
        fun <T : View> picker(id: Int) = app.run { var v: T? = null; onActivity { a -> v = (a.supportFragmentManager
            .findFragmentByTag("Pick a day") as DialogFragment).requireView().findViewById(id) }; v!! }
        // Switches the picker from the calendar to text input.
        picker<View>(R.id.mtrl_picker_header_toggle).performClick()
        rule.waitForIdle()
        // Month first, then day, each to two digits, so month 3 and day 7 give "03/07/" followed
        // by the year.
        picker<TextInputLayout>(R.id.mtrl_picker_text_input_date).editText!!.setText("%02d/%02d/%d".format(day.monthValue, day.dayOfMonth, day.year))
        picker<View>(R.id.confirm_button).performClick()
    }

    @Test
    fun casAccountChecksCredentialsAndOffersThemToSis() {
        start()
        account("UK CAS", "novak", "wrong", "Invalid credentials!")
        // A failed login shows the state line but not the success text.
        assertTrue(shown("State: ") && !shown("Logged in!"))
        field("Password", "heslo123")
        tap("Log in")
        waitFor("Logged in!")
        drawer("Settings")
        tap("UK SIS")
        // The SIS account takes its credentials from the CAS account just stored.
        tap("Use UK CAS credentials")
        tap("Log in")
        waitFor("Logged in!")
        // The screen's message and GlobalState.sisLoggedIn are separate, so the test waits for
        // both.
        rule.waitUntil(20_000) { GlobalState.sisLoggedIn }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.waitUntil(20_000) { drawerHasSisLinks() }
    }

    @Test
    fun sisAccountSignsInSavesTokensAndGainsDrawerLinks() {
        start()
        account("UK SIS", "novak", "", "Invalid credentials!")
        // A rejected SIS login adds no SIS links to the drawer.
        assertTrue(!drawerHasSisLinks())
        field("Password", "heslo123")
        tap("Log in")
        waitFor("Logged in!")
        rule.waitUntil(20_000) { GlobalState.sisLoggedIn }
        rule.waitUntil(20_000) { drawerHasSisLinks() }
        // The client's idParam is saved in shared preferences under SIS_PREF_ID_PARAM.
        assertEquals(GlobalState.sisClient!!.idParam, GlobalState.sisSharedPrefs().getString(GlobalState.SIS_PREF_ID_PARAM, null))
    }

    @Test
    fun loginAtStartTriesSavedTokensFirstAndToastsAFailure() {
        start()
        account("UK SIS", "novak", "heslo123")
        rule.waitUntil(20_000) { GlobalState.sisLoggedIn }
        val session = GlobalState.sisClient!!.idParam
        restart()
        rule.waitUntil(20_000) { GlobalState.sisLoggedIn }
        // The test expects the same idParam after restart, that is, the session from the saved
        // tokens.
        assertEquals(session, GlobalState.sisClient!!.idParam)
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.waitUntil(20_000) { drawerHasSisLinks() }

        // The stored password no longer works and no saved session is left.
        val id = GlobalState.tryGetSisAccount()!!.id
        // Changes the stored password and clears the saved tokens, so neither way of logging in at
        // start can succeed.
        GlobalState.database!!.accountQueries.updateCreds(null, null, "novak", "changed", "", id)
        GlobalState.sisSharedPrefs().edit().clear().commit()
        restart()
        // The Toast is posted to the main looper, which waitUntil alone does not run.
        rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Failed logging into SIS: null" }
        rule.waitUntil(20_000) { !shown("Loading...") }
        // After the failed start-up login the drawer has no SIS links.
        assertTrue(!drawerHasSisLinks())
    }

    @Test
    fun overviewShowsTodaysClassesAndOpensOne() {
        // What the stand-in's data says for today, read before the app starts.
        val sis = SisClient(SisClient.Authentication.Cas("novak", "heslo123")).apply { login() }
        val today = LocalDate.now()
        // Takes the latest semester start on or before today.
        val semester = getSemesterStartDates(sis).filter { it.date.toLocalDate() <= today }.maxBy { it.date }
        val classes = getSelfDailySchedule(sis, semester.academicYear, semester.semester).filter { it.day == today }
        start()
        waitFor("Overview")
        assertTrue(!shown("Today's schedule"))
        account("UK SIS", "novak", "heslo123")
        drawer("Overview")
        waitFor("Today's schedule")
        // With no classes today, the screen's empty message is the whole check.
        if (classes.isEmpty()) return waitFor("No classes today!")
        // Each class has exactly one clickable card with its name and start time.
        for (c in classes) assertEquals(1, card(c.subjectName, c.startTime.toString()).fetchSemanticsNodes().size)
        card(classes[0].subjectName).onFirst().performClick()
        // The opened screen's title carries the class id.
        waitFor("Scheduled Class ${classes[0].id}")
    }

    @Test
    fun userInfoShowsPersonalAndStudyData() {
        start()
        account("UK SIS", "svoboda", "tajne456")
        drawer("User Info")
        waitFor("Bc. Eva Marie Svobodová")
        for (text in listOf("Králová", "Nádražní 5, 602 00 Brno\nKrátká 3, 120 00 Praha 2", "+420 541 000 222\n+420 541 000 223",
            "https://example.cz/~eva", "59876543", "Informatika, 2025", "2025-09-01")) rule.onNodeWithText(text).assertExists()
    }

    @Test
    fun scheduleShowsTheWeekByWeekdayAndItsDialogPicksYearAndSemester() {
        start()
        account("UK SIS", "novak", "heslo123")
        drawer("Schedule")
        waitFor("Last updated")
        rule.onNodeWithContentDescription("Choose semester and year").performClick()
        // "2O26" contains a letter O, not a zero, so OK stays disabled until the year is typed
        // correctly.
        field("Year", "2O26")
        rule.onNodeWithText("OK").assertIsNotEnabled()
        field("Year", "2026")
        tap("Summer")
        tap("OK")
        waitFor("Schedule: SS 2026/27")
        waitFor("Programování 2")
        for (day in listOf("Monday", "Tuesday", "Wednesday", "Thursday")) rule.onNodeWithText(day).assertExists()
        // Friday has no class in this sample, and no Friday header is shown.
        assertTrue(!shown("Friday"))
        // Two cards, each a different class of the same subject; the one checked runs in even
        // weeks.
        assertEquals(2, card("Pravděpodobnost a statistika").fetchSemanticsNodes().size)
        card("Pravděpodobnost a statistika", "14:00", "K2", "Even weeks", "15:30").onFirst().assertExists()
    }

    @Test
    fun dailyScheduleShowsThePickedWeekByDate() {
        start()
        account("UK SIS", "svoboda", "tajne456")
        drawer("Daily Schedule")
        waitFor("Last updated")
        // The week before summer teaching starts (Monday 15th) still shows the winter semester's lab.
        pickDay(LocalDate.of(2027, 2, 10))
        waitFor("Friday, February 12, 2027")
        card("Biologie buňky", "13:00", "B2 (Viničná)", "16:00").onFirst().assertExists()
        // A Sunday belongs to the week from the Monday before it; the lab of Friday 11th is the week before.
        pickDay(LocalDate.of(2026, 12, 20))
        // The picked Sunday shows the week that starts on the Monday before it.
        waitFor("Monday, December 14, 2026")
        // The other weekdays of that week appear by their dates.
        for (day in 15..18) waitFor("December $day, 2026")
        // The lab of the Friday before is in the previous week, so neither that day nor the lab
        // shows.
        assertTrue(!shown("December 11") && !shown("Biologie buňky"))
        assertEquals(2, card("Programování 1").fetchSemanticsNodes().size)
    }

    @Test
    fun scheduledClassShowsItsDetails() {
        start()
        account("UK SIS", "novak", "heslo123")
        drawer("Schedule")
        rule.onNodeWithContentDescription("Choose semester and year").performClick()
        field("Year", "2026")
        tap("Winter")
        tap("OK")
        waitFor("Schedule: WS 2026/27")
        waitFor("Lineární algebra 1")
        // The card may lie below the visible area, so it is scrolled to before the click.
        card("Lineární algebra 1", "14:00").onFirst().performScrollTo().performClick()
        waitFor("Teachers")
        for (text in listOf("Scheduled Class 26aNMAI057x01", "26aNMAI057x01", "Seminar", "weekly", "Thursday", "14:00", "K3",
            "Martin Kučera", "Ondřej Marek")) waitFor(text)
    }

    @Test
    fun semesterChoiceFollowsTeachingStarts() {
        start()
        account("UK SIS", "novak", "heslo123")
        rule.waitUntil(20_000) { GlobalState.sisLoggedIn }
        // Asks the daily schedule for a day without forcing a refresh, then keeps the year and
        // semester of the returned triple.
        fun semesterOf(day: String) = dailyScheduleForDay(LocalDate.parse(day))(false).value.let { (y, s, _) -> y to s }
        assertEquals(AcademicYear(2025) to Semester.Summer, semesterOf("2026-09-27"))
        // The new semester starts on the day its teaching starts, and the day before still belongs
        // to the old one.
        assertEquals(AcademicYear(2026) to Semester.Winter, semesterOf("2026-09-28"))
        assertEquals(AcademicYear(2026) to Semester.Winter, semesterOf("2027-02-14"))
        // Winter lasts up to the day before summer teaching starts.
        assertEquals(AcademicYear(2026) to Semester.Summer, semesterOf("2027-02-15"))
        // A day before the first known semester takes that first one.
        assertEquals(AcademicYear(2025) to Semester.Winter, semesterOf("2025-06-01"))
        // currentYearAndSemester makes the same choice for today as the daily schedule does.
        assertEquals(semesterOf(LocalDate.now().toString()), GlobalState.currentYearAndSemester())
    }
}
