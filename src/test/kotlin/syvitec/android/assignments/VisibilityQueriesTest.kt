/*
 * Runs the visibility and course-mapping queries directly on an empty database. It checks defaults
 * with nothing stored, that upserts overwrite, and that lookups stay scoped to account and course.
 */
package syvitec.android.assignments

import androidx.test.core.app.ApplicationProvider
import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syvitec.VisibleCourses
import syvitec.android.Database

/** The stored visibility that the Assignments lists and the account screens read. */
@RunWith(RobolectricTestRunner::class)
class VisibilityQueriesTest {
    /**
     * A null name gives SQLDelight an in-memory database, and JUnit creates a new instance per
     * test, so each test starts empty.
     */
    private val db = Database(AndroidSqliteDriver(Database.schema, ApplicationProvider.getApplicationContext(), null))

    @Test
    fun hiddenAssignmentsPerAccount() {
        val q = db.assignmentVisibilityQueries
        assertEquals(listOf(false), q.isHidden(1, "a").executeAsList()) // one row, also with nothing stored
        // Rows are per account: 0 hides "a" for account 1, while 1 keeps it visible for account 2.
        q.upsertVisibility(1, "a", 0)
        q.upsertVisibility(2, "a", 1)
        assertEquals(listOf(true), q.isHidden(1, "a").executeAsList())
        assertEquals(listOf(false), q.isHidden(2, "a").executeAsList())
        // A second upsert for the same key replaces the first.
        q.upsertVisibility(1, "a", 1)
        assertEquals(listOf(false), q.isHidden(1, "a").executeAsList())
        // With every stored row set to 1, no assignment is hidden.
        assertEquals(emptyList<Any>(), q.hiddenAssignments().executeAsList())
    }

    @Test
    fun groupVisibilityAndCourseMappings() {
        val g = db.assignmentGroupVisibilityQueries
        // Unlike isHidden, this query returns no row when nothing is stored.
        assertEquals(emptyList<Long>(), g.visibilityForGroup(1, "c", "G").executeAsList())
        g.upsertVisibility(1, "c", "G", 0)
        g.upsertVisibility(1, "c", "H", 0)
        // The later upsert wins, so H ends up visible.
        g.upsertVisibility(1, "c", "H", 1)
        g.upsertVisibility(1, "d", "G", 0)
        assertEquals(listOf(0L), g.visibilityForGroup(1, "c", "G").executeAsList())
        assertEquals(listOf(1L), g.visibilityForGroup(1, "c", "H").executeAsList())
        // The hidden G of course d is not listed for course c.
        assertEquals(listOf("G"), g.hiddenGroups(1, "c").executeAsList())
        val m = db.assignmentCourseMappingsQueries
        m.insertDefaultBlank(1, "c")
        m.insertDefaultBlank(1, "d")
        // The new value comes first in the arguments, then the account and course.
        m.updateVisibility(1, 1, "c")
        m.updateSisSubjectId("NTIN060", 1, "c")
        m.insertDefaultBlank(1, "c") // the account's screen opened again keeps what was chosen
        // Course d has a row but stays hidden, so only c is listed.
        assertEquals(listOf(VisibleCourses(1, "c")), m.visibleCourses().executeAsList())
        assertEquals("NTIN060", m.selectByCourse(1, "c").executeAsOne().sisSubjectId)
    }
}
