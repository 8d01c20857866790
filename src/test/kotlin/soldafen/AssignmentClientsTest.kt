package soldafen

import java.time.LocalDateTime
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import syvitec.android.loginRetry
import syvitec.testing.StandIns

/** The three assignment clients against the stand-ins of stubs/, with the data of stubs/data/sample.json. */
class AssignmentClientsTest {
    init {
        StandIns.start()
    }

    private fun at(s: String) = LocalDateTime.parse(s)
    private fun owl(password: String = "heslo123") = PostalOwlClient("novak", password)
    private fun recodex(password: String = "heslo123") = RecodexClient(RecodexClient.Authentication.Cas("novak", password))
    private fun moodle(password: String = "heslo123") = MoodleClient("https://localhost", "novak", password)

    @Test
    fun postalOwlParsesCoursesGroupsAndPosts() {
        assertThrows(AuthenticationFailureException::class.java) { owl("wrong").login() }
        val owl = owl().apply { login() }
        assertEquals(listOf(Course("Algoritmy a datové struktury 1 (2026/27)", "ads1-2026"), Course("Diskrétní matematika (2026/27)", "dm-2026")),
            owl.getCourses())
        // Haldy has no points yet, so its points stay null, unlike ReCodex below, which reports
        // 0.0. The bonus group has no deadlines.
        assertEquals(listOf(
            AssignmentGroup("Domácí úkoly", listOf(
                Assignment("Rozdělení pole", "ads1-2026/rozdel", listOf(Deadline(at("2026-12-09T23:59"), 10.0)), 9.0),
                Assignment("Haldy", "ads1-2026/haldy", listOf(Deadline(at("2026-12-20T23:59"), 10.0)), null))),
            AssignmentGroup("Bonusové úlohy", listOf(Assignment("Medián v lineárním čase", "ads1-2026/bonus-mediany", listOf(), 3.0)))),
            owl.getAssignments("ads1-2026"))
        // Each post keeps its author and time, and the text of the second post keeps its blank
        // line and the Points line.
        assertEquals(listOf(
            Post("Jan Novák", at("2026-12-08T21:14"), "Řešení v příloze, složitost O(n log n)."),
            Post("Petr Dvořák", at("2026-12-11T09:30"), "Pěkné, jen chybí důkaz korektnosti.\n\nPoints: 9")),
            owl.getAssignmentPosts("ads1-2026/rozdel"))
    }

    @Test
    fun recodexParsesCoursesAssignmentsAndPosts() {
        assertThrows(AuthenticationFailureException::class.java) { recodex("wrong").login() }
        val recodex = recodex().apply { login() }
        val labs = "c0de0001-0000-4000-8000-000000000001"
        assertEquals(listOf(Course("Programování 1 - cvičení (St 10:40)", labs),
            Course("Algorithms and Data Structures 1 - labs", "c0de0001-0000-4000-8000-000000000002")), recodex.getCourses())
        // One unnamed group; a second deadline when allowed; no points yet count as 0.
        assertEquals(listOf(AssignmentGroup(null, listOf(
            Assignment("Faktoriál", "a5500001-0000-4000-8000-000000000001", listOf(Deadline(at("2026-12-09T23:59"), 5.0)), 5.0),
            Assignment("Třídění slučováním", "a5500001-0000-4000-8000-000000000002",
                listOf(Deadline(at("2026-12-18T23:59"), 10.0), Deadline(at("2026-12-31T23:59"), 6.0)), 0.0),
            Assignment("Prohledávání do šířky", "a5500001-0000-4000-8000-000000000003", listOf(Deadline(at("2027-01-10T23:59"), 15.0)), 0.0)))),
            recodex.getAssignments(labs))
        // A ReCodex post carries neither author nor time, only the assignment text.
        assertEquals(listOf(Post(null, null, "Napište program, který načte číslo n a vypíše n!.")),
            recodex.getAssignmentPosts("a5500001-0000-4000-8000-000000000001"))
    }

    @Test
    fun moodleParsesCoursesAndSectionsAsGroups() {
        assertThrows(AuthenticationFailureException::class.java) { moodle("wrong").login() }
        val moodle = moodle().apply { login() }
        assertEquals(listOf(Course("Matematická analýza 1", "311"), Course("Lineární algebra 1", "312")), moodle.getCourses())
        // Sections become groups, those without an assignment or quiz are left out; a quiz's deadline is its closing.
        assertEquals(listOf("Týden 10: Limity" to listOf(Deadline(at("2026-12-17T23:59"), 10.0)),
            "Týden 11: Derivace" to listOf(Deadline(at("2026-12-18T20:00"), 10.0), Deadline(at("2026-12-23T23:59"), 10.0))),
            moodle.getAssignments("311").map { g -> g.name to g.assignments.flatMap { it.deadlines } })
    }

    @Test
    fun loginRetryLogsInAgainAfterAnExpiredSession() {
        for ((client, host) in listOf(owl() to "kam.mff.cuni.cz", recodex() to "recodex.mff.cuni.cz", moodle() to "localhost")) {
            client.login()
            val courses = client.getCourses()
            Jsoup.connect("https://$host/stubs/expire").method(Connection.Method.POST).execute()
            assertThrows(NotAuthenticatedException::class.java) { client.getCourses() }
            // Comparing with the courses read before expiry shows that the retried call returns
            // the same data, not merely that it returned.
            assertEquals(courses, loginRetry(client) { client.getCourses() })
        }
    }
}
