/*
 * Checks the Assignments screen's groupings and filters: hidden courses, groups and assignments
 * stay out until asked for, and "All together" orders by deadline. It also checks that each reload
 * button makes the client contact the server again. Visibility rows are written to the database
 * before logIn, so the screen reads them from there.
 */
package syvitec.android.assignments

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.jsoup.Connection
import org.jsoup.Jsoup
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import soldafen.PostalOwlClient
import syvitec.android.ui.GlobalState

/** A tall screen, so that the lazy "All together" list composes every card. */
@Config(qualifiers = "h1400dp")
class AssignmentsTest : AppTest() {
    private fun openAssignments() {
        rule.tap("Open menu")
        rule.tap("Assignments")
    }

    private fun grouping(name: String) {
        rule.tap("Change grouping")
        rule.tap(name)
    }

    private fun gone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()
    /**
     * The node's top edge in root coordinates, compared to check the order of the cards on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun groupingsShowVisibleCoursesAndGroupsAndHiddenAssignmentsOnRequest() {
        // Makes courses visible across accounts 2, 3 and 4; 0 in the next two upserts means
        // hidden.
        storeAccounts("heslo123", 2L to ADS_ID, 3L to PROG_ID, 3L to "c0de0001-0000-4000-8000-000000000002", 4L to "311", 4L to "312")
        GlobalState.database!!.assignmentGroupVisibilityQueries.upsertVisibility(2, ADS_ID, "Bonusové úlohy", 0)
        GlobalState.database!!.assignmentVisibilityQueries.upsertVisibility(2, "ads1-2026/haldy", 0)
        rule.logIn()
        openAssignments()
        rule.tap("Owl")
        rule.tap(ADS)
        rule.waitFor("Rozdělení pole")
        // Shown as points gained over maximum points.
        rule.onNodeWithText("9/10").assertExists()
        gone("Haldy") // hidden
        gone("Medián v lineárním čase") // its group is hidden
        gone("Diskrétní matematika (2026/27)") // not visible
        grouping("All together")
        rule.waitFor("Gaussova eliminace")
        gone("Haldy")
        gone("Medián v lineárním čase")
        // Nearest deadline first: these three have passed, the latest is the nearest.
        assertTrue(top("Gaussova eliminace") < top("Binary search") && top("Binary search") < top("Faktoriál"))
        // This toggle brings hidden assignments back into the lists.
        rule.tap("Not showing hidden assignments")
        rule.waitFor("Haldy")
        // The hidden assignment also shows under "Group by course" once the toggle is on.
        grouping("Group by course")
        rule.tap(ADS)
        rule.waitFor("Haldy")
    }

    @Test
    fun reloadIconsAskTheServerAgain() {
        storeAccounts("heslo123", 2L to ADS_ID)
        rule.logIn()
        openAssignments()
        rule.tap("Owl")
        rule.tap(ADS)
        rule.waitFor("Haldy")
        // The cast gives access to the client's cookies, and a change in them shows that a new
        // login happened.
        val owl = GlobalState.assignmentServices[2] as PostalOwlClient
        for (reload in listOf(1, 0)) { // the course's, then the account's
            // With the session expired on the server, asking again makes the client log in anew.
            val session = owl.cookies
            // This POST ends the current session on the server, so the next request must log in
            // again.
            Jsoup.connect("https://kam.mff.cuni.cz/stubs/expire").method(Connection.Method.POST).execute()
            rule.onAllNodesWithContentDescription("Reload")[reload].performClick()
            rule.waitUntil(10_000) { owl.cookies != session }
        }
        // The course title is still shown after both reloads.
        rule.waitFor(ADS)
    }
}
