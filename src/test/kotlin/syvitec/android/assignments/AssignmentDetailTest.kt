/*
 * Reaches one assignment's detail through the Assignments lists and checks its deadline, points,
 * posts, authors and dates. It then marks the assignment hidden and checks both the stored flag
 * and that the course list no longer shows it. A second assignment covers several deadlines and a
 * post with neither author nor date.
 */
package syvitec.android.assignments

import androidx.compose.ui.test.onNodeWithText
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertTrue
import org.junit.Test
import syvitec.android.ui.GlobalState

class AssignmentDetailTest : AppTest() {
    private fun shown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }
    /**
     * Formats expected times in the default locale's short date-time style, so the expected
     * strings match that locale's output.
     */
    private fun date(s: String) = LocalDateTime.parse(s).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))

    @Test
    fun detailShowsTheAssignmentAndItsPostsAndStoresHidden() {
        // Only courses with a visible mapping are listed, so both accounts' courses are made
        // visible here.
        storeAccounts("heslo123", 2L to ADS_ID, 3L to PROG_ID)
        rule.logIn()
        rule.tap("Open menu")
        rule.tap("Assignments")
        rule.tap("Owl")
        rule.tap(ADS)
        rule.tap("Rozdělení pole")
        rule.waitFor("Jan Novák")
        shown("2 / ads1-2026/rozdel", "Points gained", "9", "10 points, ${date("2026-12-09T23:59")}",
            date("2026-12-08T21:14"), "Řešení v příloze, složitost O(n log n).",
            "Petr Dvořák", date("2026-12-11T09:30"), "Pěkné, jen chybí důkaz korektnosti.\n\nPoints: 9")
        rule.tap("Hidden")
        // Hidden state is stored per account id and assignment id.
        assertTrue(GlobalState.database!!.assignmentVisibilityQueries.isHidden(2, "ads1-2026/rozdel").executeAsOne())
        rule.back()
        rule.tap("Owl")
        rule.tap(ADS)
        rule.waitFor("Haldy")
        // Back in the course, the other assignment is still listed and the hidden one is not.
        rule.onNodeWithText("Rozdělení pole").assertDoesNotExist()
        rule.tap("Recodex (ID 3)")
        rule.tap(PROG)
        rule.tap("Třídění slučováním") // two deadlines, a post with neither author nor date
        rule.waitFor("Implementujte třídění slučováním (merge sort).\n\nVstup: posloupnost celých čísel.")
        // Each deadline shows as points followed by its date.
        shown("10 points, ${date("2026-12-18T23:59")}", "6 points, ${date("2026-12-31T23:59")}")
    }
}
