/*
 * Uses account 2's course-mapping screen to make a course visible, bind a SIS subject id and hide
 * one assignment group. It then reads back the mapping and group-visibility rows.
 */
package syvitec.android.assignments

import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Test
import syvitec.android.ui.GlobalState

class CourseMappingTest : AppTest() {
    @Test
    fun courseMappingStoresVisibilitySubjectAndGroups() {
        storeAccounts()
        rule.logIn()
        rule.tap("Open menu")
        rule.tap("Settings")
        rule.tap("Assignment Services")
        rule.tap("ID 2")
        rule.tap(ADS)
        rule.tap("Visible: ")
        rule.tap("Change")
        rule.onNodeWithText("Bound subject", useUnmergedTree = true).assertExists()
        rule.type("SIS subject ID", "NTIN060")
        rule.tap("Save")
        // The Save button disappearing after back shows the subject dialog closed.
        Espresso.pressBack()
        rule.onNodeWithText("Save").assertDoesNotExist()
        rule.onNodeWithText("NTIN060").assertExists()
        rule.tap("Choose")
        rule.onNodeWithText("Group visibility", useUnmergedTree = true).assertExists()
        rule.tap("Bonusové úlohy")
        rule.tap("Close")
        val db = GlobalState.database!!
        // The other course of account 2 has a row too, still hidden and with no subject bound.
        assertEquals(listOf(Triple(ADS_ID, 1L, "NTIN060"), Triple("dm-2026", 0L, null)),
            db.assignmentCourseMappingsQueries.selectByAccount(2).executeAsList().map { Triple(it.courseId, it.visible, it.sisSubjectId) })
        // Tapping a group in the dialog stores it as hidden.
        assertEquals(listOf("Bonusové úlohy"), db.assignmentGroupVisibilityQueries.hiddenGroups(2, ADS_ID).executeAsList())
    }
}
