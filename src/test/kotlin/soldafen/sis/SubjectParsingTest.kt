/*
 * Runs the SIS parsing helpers directly on strings and on HTML that Jsoup builds, with no server.
 * It covers per-semester ranges, attendance limits and class types chosen by legend colour. Input
 * that the parsers do not recognise must raise UnhandledInputException.
 */
package soldafen.sis

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import soldafen.sis.Attendance.Limited
import soldafen.sis.Attendance.Unlimited
import soldafen.sis.Attendance.Unspecified
import soldafen.sis.Semester.Summer
import soldafen.sis.Semester.Winter

class SubjectParsingTest {
    @Test
    fun rangesAndAttendance() {
        // A range without a semester prefix is both semesters'.
        val both = SemesterSpecificSubjectInfo(0, 2, CompletionRequirements.ClassifiedCredit)
        assertEquals(mapOf(Winter to both, Summer to both), parseSemesterSpecificSubjectInfo(listOf("0/2, KZ [HT]")))
        // A semester prefix that the parser does not handle makes it throw.
        assertThrows(UnhandledInputException::class.java) { parseSemesterSpecificSubjectInfo(listOf("jarní s.:2/2, Zk")) }

        // The two sides of " / " fill the two fields of SubjectAttendance in order.
        assertEquals(SubjectAttendance(Unlimited, Limited(20)), parseSubjectAttendance("neomezen / 20"))
        // A single number gives the same limit to both fields, and the number in parentheses is
        // not part of the result.
        assertEquals(SubjectAttendance(Limited(30), Limited(30)), parseSubjectAttendance("30 (25)"))
        // "neurčen" becomes Unspecified, and "(3)" is dropped here too.
        assertEquals(SubjectAttendance(Unspecified, Limited(12)), parseSubjectAttendance("neurčen / 12 (3)"))
    }

    @Test
    fun classTypesByLegendColour() {
        // Each box has the legend's class "ramecek", a background colour in its style and a link
        // whose gl parameter becomes the key of the result.
        fun boxes(vararg colourAndGl: Pair<String, String>) = Jsoup.parse(colourAndGl.joinToString("") { (colour, gl) ->
            "<div class=\"ramecek\" style=\"background-color: #$colour; height: 20px;\"><a href=\"roz_predmet_gl.php?skr=2026&gl=$gl\"></a></div>"
        }).select(".ramecek")
        // Two different colours can both map to Seminar.
        assertEquals(mapOf("p1" to ClassType.Lecture, "x1" to ClassType.Seminar, "x2" to ClassType.Seminar, "k1" to ClassType.Consultation),
            parseClassTypesByColour(boxes("5095CB" to "p1", "92c4df" to "x1", "bce2eb" to "x2", "9970bb" to "k1")))
        // A colour outside the known ones throws rather than being skipped.
        assertThrows(UnhandledInputException::class.java) { parseClassTypesByColour(boxes("123456" to "z1")) }
    }
}
