/*
 * Drives the assignment-service account screens through the Rule helpers tap, type, waitFor and
 * back. The tests add accounts while checking credentials, list, open and delete stored ones, and
 * log stored accounts in at start. After each flow, two things are checked: the database rows,
 * read through accounts(), and GlobalState.assignmentServices, which is keyed by account id.
 */
package syvitec.android.assignments

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import syvitec.android.ui.GlobalState
import syvitec.testing.resetProcessState

class AccountsTest : AppTest() {
    /**
     * Reduces each row to a list of its columns, sorted by id, so a whole table compares in one
     * assertEquals.
     */
    private fun accounts() = GlobalState.database!!.accountQueries.selectByServices(listOf("PostalOwl", "Recodex", "Moodle"))
        .executeAsList().sortedBy { it.id }.map { listOf(it.id, it.service, it.name, it.useCredsFrom, it.username, it.extra) }

    private fun openServices() {
        rule.tap("Open menu")
        rule.tap("Settings")
        rule.tap("Assignment Services")
    }

    @Test
    fun accountScreensStoreAndLogInNewAccounts() {
        // Inserted first, this CAS account takes id 1, which the later "Use UK CAS credentials"
        // choice stores as useCredsFrom; the accounts added through the screens take ids 2 to 4.
        GlobalState.database!!.accountQueries.insert("UkCas", null, null, "novak", "heslo123", "")
        openServices()
        rule.tap("Add service")
        rule.tap("Postal Owl")
        rule.type("Name", "Owl")
        rule.type("Username", "novak")
        rule.type("Password", "wrong")
        rule.tap("Log in")
        // A rejected login keeps the form open, so the same fields can be typed into again.
        rule.waitFor("Invalid credentials!")
        rule.type("Password", "heslo123")
        rule.tap("Log in")
        rule.waitFor(ADS) // the stored account's screen, with its course mapping
        rule.back()
        rule.tap("Add service")
        rule.tap("Recodex")
        rule.tap("Use UK CAS credentials")
        rule.tap("Log in")
        rule.waitFor(PROG)
        rule.back()
        rule.tap("Add service")
        rule.tap("Moodle")
        rule.type("Username", "novak")
        rule.type("Password", "heslo123")
        rule.tap("Log in")
        // Without a server URL the login fails. Once the URL is given, it is stored in the row's
        // extra column.
        rule.waitFor("Invalid credentials!") // no server URL
        rule.type("Server URL", "https://localhost/")
        rule.tap("Log in")
        rule.waitFor("Matematická analýza 1")
        assertEquals(listOf(listOf(2L, "PostalOwl", "Owl", null, "novak", ""), listOf(3L, "Recodex", null, 1L, "novak", ""),
            listOf(4L, "Moodle", null, null, "novak", "https://localhost/")), accounts())
        // Each account that logged in also holds a client in assignmentServices under its id.
        assertEquals(setOf(2L, 3L, 4L), GlobalState.assignmentServices.keys)
    }

    @Test
    fun assignmentServicesListOpensAndDeletesAccounts() {
        storeAccounts()
        // logIn waits until all three stored services have a client.
        rule.logIn()
        openServices()
        for (row in listOf("ID 2", "Postal Owl", "ID 3", "Recodex", "ID 4", "Moodle")) rule.waitFor(row)
        rule.tap("ID 3")
        rule.waitFor("Recodex Account")
        rule.waitFor("Logged in!")
        rule.back()
        // The first delete button belongs to account 2. Waiting until two buttons remain lets the
        // list update before the checks.
        rule.onAllNodesWithContentDescription("Delete account")[0].performClick()
        rule.waitUntil { rule.onAllNodesWithContentDescription("Delete account").fetchSemanticsNodes().size == 2 }
        rule.onNodeWithText("ID 2").assertDoesNotExist()
        assertEquals(listOf(3L, 4L), accounts().map { it[0] })
        assertEquals(setOf(3L, 4L), GlobalState.assignmentServices.keys)
    }

    @Test
    fun storedAccountsLogInAtStart() {
        // Moodle's stored password differs from the one the server expects, so only its start-up
        // login fails.
        storeAccounts(moodlePassword = "changed")
        // Clearing the in-memory state and recreating the activity make the app start as a new
        // process on the same database.
        resetProcessState()
        rule.activityRule.scenario.recreate()
        // The toast is posted to the main looper, so the wait idles it on every check.
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed logging into Moodle: null", ShadowToast.getTextOfLatestToast())
        // Only the two accounts whose login succeeded get a client.
        assertEquals(setOf(2L, 3L), GlobalState.assignmentServices.keys)
        rule.tap("Open menu")
        rule.tap("Assignments")
        rule.waitFor("Owl")
        rule.waitFor("Recodex (ID 3)")
    }
}
