/*
 * Exercises the SIS library's read calls against the sample data that StandIns.start() provides.
 * One test uses a CAS-authenticated session for the student's own enrollments and the year
 * schedule. The others use an anonymous session for subject detail, subject schedules, paged
 * subject search, local faculties and code lists. Every library call here takes a client as its
 * first argument, and each client is logged in through apply { login() } before its first call.
 */
package soldafen.sis

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import soldafen.NotPermittedException
import soldafen.sis.Attendance.Limited
import soldafen.sis.Attendance.Unlimited
import soldafen.sis.CompletionRequirements.Credit
import soldafen.sis.CompletionRequirements.FinalExam
import soldafen.sis.Semester.Summer
import soldafen.sis.Semester.Winter
import syvitec.testing.StandIns

/** The SIS calls that only the library offers, against the stand-ins on the sample data. */
class SisLibraryCallsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIns() = StandIns.start()
    }

    /**
     * Used with Winter and faculty id 11320 by the three subject-schedule calls.
     */
    private val year = AcademicYear(2026)
    /**
     * Builds and logs in a fresh anonymous client on every call, so no session state passes from
     * one test to the next.
     */
    private fun anonymous() = SisClient(SisClient.Authentication.Anonymous).apply { login() }

    @Test
    fun casSessionReadsEnrollmentsAndYearSchedule() {
        val sis = SisClient(SisClient.Authentication.Cas("svoboda", "tajne456")).apply { login() }
        // Destructuring takes the first two enrollments; the sample account lists the finished
        // study first and the current one second.
        val (finished, current) = getSelfStudyEnrollments(sis)
        // Putting several fields in one list lets a single assertEquals check and report them
        // together. The finished study has a termination date and type but no unpaid period.
        assertEquals(listOf("PřF", LocalDate.of(2022, 9, 1), LocalDate.of(2025, 6, 20), "absolvováno", listOf("Chemie", "Biologie"), null),
            finished.run { listOf(faculty, enrollmentDate, terminationDate, terminationType, disciplines, unpaidStudyPeriod) })
        // The current study has neither a termination date nor a toDate, and its unpaid period
        // comes as text rather than a number.
        assertEquals(listOf("MFF", 3, null, null, listOf("Informatika"), "1 rok"),
            current.run { listOf(faculty, standardStudyLength, terminationDate, toDate, disciplines, unpaidStudyPeriod) })

        // A null filter returns all eight events; the "ZKOUSKY" filter narrows them to two.
        assertEquals(8, getYearSchedule(sis, null).size)
        val exams = getYearSchedule(sis, "ZKOUSKY")
        assertEquals(2, exams.size)
        // The period starts at 0:00 and ends at 23:59, so it covers its first and last days whole.
        assertEquals(ScheduleEvent(LocalDateTime.of(2027, 1, 11, 0, 0), LocalDateTime.of(2027, 2, 14, 23, 59),
            "Matematicko-fyzikální fakulta", "Zkouškové období", "Zkouškové období zimního semestru"), exams[0])
    }

    @Test
    fun anonymousSessionReadsSubjectDetailAndSchedule() {
        val sis = anonymous()
        val prg1 = getSubject(sis, "NPRG030")
        // Department and faculty come back as objects, so the comparison reads their ids.
        assertEquals(listOf("Programování 1", "NPRG030", "32-KSVI", "11320", 5, true),
            prg1.run { listOf(name, id, department.id, faculty.id, credits, isTaught) })
        assertEquals(SubjectAttendance(Unlimited, Limited(20)), prg1.capacity)
        // Each year's cell spans its winter and summer rows; rows without numbers are left out.
        assertEquals(mapOf((AcademicYear(2024) to Winter) to SubjectStatistics(310, 295, 280, 221, 78.9f, 2.05f, 250, 1.31f),
            (AcademicYear(2025) to Winter) to SubjectStatistics(325, 301, 290, 232, 80.0f, 1.98f, 262, 1.28f)), prg1.statistics)
        // The minimum is its own row; the semesters come from two range rows.
        assertEquals(SubjectAttendance(Limited(10), Limited(10)), getSubject(sis, "NTIN060").minStudentNum)
        // The two semesters have the same hours and differ only in the completion requirement.
        assertEquals(mapOf(Winter to SemesterSpecificSubjectInfo(2, 1, Credit), Summer to SemesterSpecificSubjectInfo(2, 1, FinalExam)),
            getSubject(sis, "MC230P01").semesterSpecific)
        // A prerequisite link and a corequisite group from the hint's escaped HTML.
        val npr = getSubject(sis, "NPRG005")
        // A group's number matches the number in each of its subjects: 0 for the single
        // prerequisite, 1 for both corequisites.
        assertEquals(listOf(RequisiteGroup(0, listOf(RequisiteSubject("Programování 1", "NPRG030", 0)))), npr.prerequisites)
        assertEquals(listOf(RequisiteGroup(1, listOf(RequisiteSubject("Diskrétní matematika", "NDMI002", 1),
            RequisiteSubject("Kombinatorika a grafy I", "NDMI011", 1)))), npr.corequisites)

        val classes = getSubjectSchedule(sis, year, Winter, "11320", "NMAI054")
        // Class ids carry the subject code after a year prefix; the lecture runs every week and
        // the seminar in odd weeks.
        assertEquals(listOf("26aNMAI054p1" to ScheduledWeeks.AllWeeks, "26aNMAI054x02" to ScheduledWeeks.OddWeeks),
            classes.map { it.id to it.scheduledWeeks })
        val days = getSubjectDailySchedule(sis, year, Winter, "11320", "NMAI054")
        // The daily schedule lists dated occurrences rather than weekly classes, 20 for this
        // subject in the term.
        assertEquals(20, days.size)
        assertEquals(listOf(LocalDate.of(2026, 9, 28), LocalTime.of(12, 20), "K1", "Ondřej Marek"),
            days[1].run { listOf(day, startTime, room, teachers) })
        // Keyed by the same class ids that getSubjectSchedule returns.
        assertEquals(mapOf("26aNMAI054p1" to ClassType.Lecture, "26aNMAI054x02" to ClassType.Seminar),
            getSubjectScheduleClassTypes(sis, year, Winter, "11320", "NMAI054"))
        // A subject not shown publicly.
        assertThrows(NotPermittedException::class.java) { getSubjectSchedule(sis, year, Winter, "11320", "NTVY014") }
    }

    @Test
    fun searchSubjectsReadsEveryPage() {
        val sis = anonymous()
        // The faculty's 12 subjects come 5 a page (searchPageSize), so from pages 1, 2 and 3.
        assertEquals(listOf("NDMI002", "NDMI011", "NMAI054", "NMAI055", "NMAI057", "NMAI059", "NPRG005", "NPRG030", "NPRG031",
            "NPRG062", "NTIN060", "NTVY014"), searchSubjects(sis, "11320", null, null).map { it.id })
        // A name search needs no faculty; two subject names contain "analýza".
        assertEquals(listOf("NMAI054", "NMAI055"), searchSubjects(sis, null, "analýza", null).map { it.id })
        // A row's ranges, one per semester, are joined by " [HT] ".
        assertEquals(SubjectSimple("MC230P01", "Obecná chemie", setOf(Winter, Summer),
            mapOf(Winter to SemesterSpecificSubjectInfo(2, 1, Credit), Summer to SemesterSpecificSubjectInfo(2, 1, FinalExam)), "31-230", "PřF"),
            searchSubjects(sis, null, null, "MC230P01", exactMatch = true).single())
    }

    @Test
    fun facultiesAndCodeLists() {
        val sis = anonymous()
        // Faculties come in the order given, each as id, full name and abbreviation.
        assertEquals(listOf(LocalFaculty("11320", "Matematicko-fyzikální fakulta", "MFF"), LocalFaculty("11310", "Přírodovědecká fakulta", "PřF")),
            getLocalFaculties(sis))
        // Each code-list row is a map from column heading to value; list 12 has two rows.
        assertEquals(listOf(mapOf("Kód" to "P", "Název" to "Přednáška", "Anglický název" to "Lecture"),
            mapOf("Kód" to "X", "Název" to "Cvičení", "Anglický název" to "Seminar")), getCodeList(sis, 12))
        // Only the third row of list 6 has a note, and the other rows give null for that heading.
        assertEquals(listOf(null, null, "Bez výuky", null), getCodeList(sis, 6).map { it["Poznámka"] })
    }
}
