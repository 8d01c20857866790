package soldafen.sis

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import soldafen.NotFoundException
import soldafen.sis.Semester.Summer
import soldafen.sis.Semester.Winter
import syvitec.testing.StandIns

/** The schedule CSVs and the pages the SIS screens read (User Info, Schedule, Daily Schedule, Scheduled class). */
class ScheduleParsingTest {
    /**
     * Joins the lines with \n and encodes them as windows-1250 bytes, the form the parsers take,
     * so accented names must decode back exactly.
     */
    private fun csv(vararg lines: String) = lines.joinToString("\n").toByteArray(charset("windows-1250"))

    @Test
    fun weeklyAndDailyCsv() {
        // Windows-1250 text; begin and length in minutes; an empty weeks column is every week; blank lines are skipped.
        val weekly = parseScheduleCsv(csv("Lístek;Paralelka;Kód;Název;Den;Začátek;Místnost;Délka;První;Jednorázově;Počet;Týdny;Vyučující",
            "g1;x1;NMAI057;Lineární algebra 1;4;840;K3;90;1;;15;liche;Martin Kučera, Ondřej Marek",
            "g2;x2;NDMI002;Diskrétní matematika;5;640;S7;90;1;;15;sude;Kateřina Němcová",
            "g3;p1;NTIN060;Algoritmy;;;;;;15;;;Pavla Pokorná", ""))
        // A start of 840 minutes gives 14:00 and 640 gives 10:40. The weeks value "liche" gives
        // OddWeeks and "sude" gives EvenWeeks, and the header row yields no class. The third row
        // has no day, start, room or length, and it parses to nulls rather than failing.
        assertEquals(listOf(
            ScheduledClass("g1", "x1", "NMAI057", "Lineární algebra 1", 4, LocalTime.of(14, 0), "K3", Duration.ofMinutes(90), 1, null, 15,
                ScheduledWeeks.OddWeeks, "Martin Kučera, Ondřej Marek"),
            ScheduledClass("g2", "x2", "NDMI002", "Diskrétní matematika", 5, LocalTime.of(10, 40), "S7", Duration.ofMinutes(90), 1, null, 15,
                ScheduledWeeks.EvenWeeks, "Kateřina Němcová"),
            ScheduledClass("g3", "p1", "NTIN060", "Algoritmy", null, null, null, null, null, 15, null, ScheduledWeeks.AllWeeks, "Pavla Pokorná")),
            weekly)
        // A weeks value the parser does not know, here "kazdy", throws UnhandledInputException
        // instead of falling back to a default.
        assertThrows(UnhandledInputException::class.java) { parseScheduleCsv(csv("h", "g;x;S;N;1;540;R;90;1;;14;kazdy;T")) }

        // The date 3.12.2026 is read as day.month.year, giving 3 December 2026, and the empty room
        // becomes null.
        assertEquals(listOf(ScheduledClassDay("g1", "x1", "NMAI057", "Lineární algebra 1", 4, LocalDate.of(2026, 12, 3), LocalTime.of(14, 0),
            null, Duration.ofMinutes(90), "Martin Kučera")),
            parseDailyScheduleCsv(csv("Lístek;Paralelka;Kód;Název;Den;Datum;Začátek;Místnost;Délka;Vyučující",
                "g1;x1;NMAI057;Lineární algebra 1;4;3.12.2026;840;;90;Martin Kučera", "")))
    }

    @Test
    fun semesterStartsAndClassDetailPages() {
        StandIns.start()
        // One logged-in client serves both the start dates and every detail lookup below.
        val sis = SisClient(SisClient.Authentication.Cas("novak", "heslo123")).apply { login() }
        // A summer semester belongs to the academic year that started the autumn before.
        assertEquals(listOf(SemesterStartDate(AcademicYear(2025), Winter, LocalDateTime.of(2025, 9, 29, 0, 0)),
            SemesterStartDate(AcademicYear(2025), Summer, LocalDateTime.of(2026, 2, 16, 0, 0)),
            SemesterStartDate(AcademicYear(2026), Winter, LocalDateTime.of(2026, 9, 28, 0, 0)),
            SemesterStartDate(AcademicYear(2026), Summer, LocalDateTime.of(2027, 2, 15, 0, 0))), getSemesterStartDates(sis).sortedBy { it.date })

        val year = AcademicYear(2026)
        // The single() call also checks that each class id yields exactly one detail.
        fun detail(faculty: String, id: String) = getScheduledClassDetails(sis, year, Winter, faculty, id).single()
        // Reads twelve fields into a list in a fixed order, so one assertion checks them all
        // together.
        val seminar = detail("11320", "26aNMAI054x02")
        assertEquals(listOf(NamedWithId("Matematická analýza 1", "NMAI054"), ClassType.Seminar, ScheduledWeeks.OddWeeks, DayOfWeek.MONDAY,
            LocalTime.of(12, 20), "K1", Duration.ofMinutes(90), listOf(NamedWithId("Ondřej Marek", "10007")), 1, 25, null, "Cvičení jednou za dva týdny, delší."),
            seminar.run { listOf(subject, type, scheduledWeeks, weekday, startTime, room, duration, teachers, studentCount, maxStudentCount, electronicEnrollment, publicNote) })
        // Two teachers are kept apart, each name paired with its own id, in the order they are
        // listed.
        val twoTeachers = detail("11320", "26aNMAI057x01")
        assertEquals(listOf("Martin Kučera" to "10003", "Ondřej Marek" to "10007"), twoTeachers.teachers.map { it.name to it.id })
        // An enrolled class has electronic enrollment, a private note, and exactly one student
        // group whose later fields are all null.
        val enrolled = detail("11320", "26aNPRG030x01")
        assertEquals(listOf(true, "Úkoly odevzdávejte v ReCodexu.", StudentGroup("B", "B0613A140006", 1, null, null, null, null, null)),
            listOf(enrolled.electronicEnrollment, enrolled.privateNote, enrolled.studentGroups.single()))
        // A class with single dates only, from another faculty; a lecture with no limit.
        assertEquals(ScheduledWeeks.Irregular, detail("11310", "26aMB100P01x01").scheduledWeeks)
        assertEquals(ClassType.Lecture to null, detail("11320", "26aNMAI057p1").run { type to maxStudentCount })
        // A winter class asked for in the summer semester.
        assertThrows(NotFoundException::class.java) { getScheduledClassDetails(sis, year, Summer, "11320", "26aNMAI054x02") }
    }
}
