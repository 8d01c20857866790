/*
 * Checks that Moodle assignment ids combine the course, a type prefix and the module id, and that
 * those ids lead to the right descriptions. An id of another module type must be refused.
 */
package soldafen

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import syvitec.testing.StandIns

class MoodleAssignmentIdsTest {
    @Test
    fun idsNameCourseTypeAndModuleAndLeadToThePosts() {
        StandIns.start()
        // This base URL has a path, unlike the one in AssignmentClientsTest.
        val moodle = MoodleClient("https://localhost/moodle", "novak", "heslo123").apply { login() }
        // Module ids (cmid), not the assign or quiz instance ids; grades are looked up by instance.
        assertEquals(listOf(Triple("311/a_9002", "Domácí úkol 5", 8.5), Triple("311/q_9004", "Test: derivace", 8.5),
            Triple("311/a_9005", "Domácí úkol 6", null)),
            moodle.getAssignments("311").flatMap { it.assignments }.map { Triple(it.id, it.name, it.pointsGained) })
        // The assignment's post carries a time, while the quiz's post below carries none.
        assertEquals(listOf(Post(null, LocalDateTime.of(2026, 12, 2, 8, 0), "<p>Spočtěte limity z přiloženého listu.</p>")),
            moodle.getAssignmentPosts("311/a_9002"))
        assertEquals(listOf(Post(null, null, "<p>Krátký test, 20 minut.</p>")), moodle.getAssignmentPosts("311/q_9004"))
        assertThrows(NotFoundException::class.java) { moodle.getAssignmentPosts("311/f_9001") }
    }
}
