package soldafen.sis

import java.nio.charset.Charset
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import soldafen.NotAuthenticatedException
import soldafen.NotFoundException
import soldafen.NotPermittedException

import org.jsoup.Connection
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * Parse [csv] as a list of classes scheduled for classes managed by the current user, or for a
 * particular subject, depending on which is passed in.
 */
fun parseScheduleCsv(csv: ByteArray): List<ScheduledClass> {
    // The bytes are decoded as Windows-1250, not the platform default charset.
    val str = String(csv, Charset.forName("Windows-1250"))
    return str.split("\n").mapIndexed { lineNum, line ->
        // First line is the header.
        if (lineNum == 0) return@mapIndexed null
        // Blank lines are skipped here, which includes the empty piece after a trailing newline.
        // Otherwise values[0]!! would throw on them.
        if (line.isBlank()) return@mapIndexed null
        // Blank fields become null, so optional columns stay null. Required columns use !!, which
        // throws when empty. A line with fewer than 13 fields throws on indexing.
        val values = line.split(";").map { it.ifBlank { null } }
        // begin is minutes after midnight: "540" -> 540 * 60 s -> 09:00. duration is in minutes:
        // "90" -> 1 h 30 min.
        ScheduledClass(
                id = values[0]!!, subId = values[1]!!, subjectId = values[2]!!, subjectName = values[3]!!,
                weekday = values[4]?.toInt(),
                startTime = values[5]?.let { LocalTime.ofSecondOfDay(it.toLong() * 60) },
                room = values[6],
                duration = values[7]?.toLong()?.let { Duration.ofMinutes(it) },
                firstWeek = values[8]?.toInt(), firstWeekOneShot = values[9]?.toInt(), weekCount = values[10]?.toInt(),
                scheduledWeeks = when (values[11]) {
                    // An empty weeks column means the class runs every week.
                    null -> ScheduledWeeks.AllWeeks
                    "sude" -> ScheduledWeeks.EvenWeeks
                    "liche" -> ScheduledWeeks.OddWeeks
                    else -> throw UnhandledInputException("Scheduled weeks", values[11] ?: "")
                },
                teachers = values[12]!!
        )
    }.filterNotNull()
}

/**
 * Check the response of a request to a *_macro.php file with CSV format requested.
 *
 * @throws NotFoundException, NotPermittedException, NotAuthenticatedException if resp is HTML;
 *     which one depends on whether the user is logged in and how the client is authenticated
 * @throws Exception if resp is non-HTML and does not have Content-Type: application/csv
 */
fun checkCsvResp(client: SisClient, resp: Connection.Response) {
    // The Content-Type must equal "application/csv" exactly. A value with parameters, such as a
    // charset, falls through to the HTML test or the generic exception.
    if (resp.contentType() != "application/csv") {
        // 'text/html; charset=windows-1250'.split(';') = ['text/html', ' charset=windows-1250']
        if (resp.contentType().split(';')[0] == "text/html") {
            val page = resp.parse()
            // A logged-in page means the resource itself is missing. Otherwise anonymous clients
            // get NotPermittedException and authenticated ones NotAuthenticatedException.
            if (isAuthenticated(page)) {
                throw NotFoundException()
            } else {
                if (client.auth is SisClient.Authentication.Anonymous)
                    throw NotPermittedException()
                else
                    throw NotAuthenticatedException()
            }
        } else {
            throw Exception("Unexpected content type! Expected application/csv, got ${resp.contentType()}")
        }
    }

}

/**
 * Get scheduled classes managed by the current user's account.
 *
 * @throws NotAuthenticatedException if not authenticated
 */
fun getSelfSchedule(client: SisClient, year: AcademicYear, semester: Semester): List<ScheduledClass> {
    // This is the SIS "sem" numbering: winter 1, summer 2. "skr" is the start year, e.g. 2023 for
    // 2023/24.
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    // "csv" = 1 asks for CSV instead of the HTML page. The cookies send the session that
    // identifies whose schedule this is.
    val resp = client.getPageRaw("rozvrhng/roz_muj_macro.php", params = mapOf(
            "rezim" to "vse",
            "csv" to "1",
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString()
    ), nonHtml = true)
    // This check must come before parsing, so an HTML error page raises an exception instead of
    // being split as CSV.
    checkCsvResp(client, resp)
    return parseScheduleCsv(resp.bodyAsBytes())
}

/**
 * Get scheduled classes managed by a specified subject.
 *
 * If not logged in, can control only subjects that are publicly shown.
 */
fun getSubjectSchedule(client: SisClient, year: AcademicYear, semester: Semester, facultyId: String, subjectId: String): List<ScheduledClass> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    val resp = client.getPageRaw("rozvrhng/roz_predmet_macro.php", params = mapOf(
            "csv" to "1",
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString(),
            "fak" to facultyId,
            "predmet" to subjectId
    ), nonHtml = true)
    checkCsvResp(client, resp)
    return parseScheduleCsv(resp.bodyAsBytes())
}

/**
 * Parse a CSV with daily schedule into a structured format.
 */
fun parseDailyScheduleCsv(csv: ByteArray): List<ScheduledClassDay> {
    val str = String(csv, Charset.forName("Windows-1250"))
    return str.split("\n").mapIndexed { lineNum, line ->
        // First line is the header
        if (lineNum == 0) return@mapIndexed null
        if (line.isBlank()) return@mapIndexed null
        val values = line.split(";").map { it.ifBlank { null } }
        // Unlike the weekly CSV, the week number, date, begin and duration are all required here.
        // The date uses d.M.yyyy, so "3.10.2023" -> 2023-10-03.
        ScheduledClassDay(
                id = values[0]!!, subId = values[1]!!, subjectId = values[2]!!, subjectName = values[3]!!,
                weekday = values[4]!!.toInt(), day = LocalDate.parse(values[5]!!, DateTimeFormatter.ofPattern("d.M.yyyy")),
                startTime = LocalTime.ofSecondOfDay(values[6]!!.toLong() * 60),
                room = values[7],
                duration = Duration.ofMinutes(values[8]!!.toLong()),
                teachers = values[9]!!
        )

    }.filterNotNull()
}
/**
 * Get the dated occurrences of scheduled classes, managed by the current user's account.
 */
fun getSelfDailySchedule(client: SisClient, year: AcademicYear, semester: Semester): List<ScheduledClassDay> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    val resp = client.getPageRaw("rozvrhng/roz_muj_micro.php", params = mapOf(
            "rezim" to "vse",
            "csv" to "1",
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString()
    ), nonHtml = true)
    checkCsvResp(client, resp)
    return parseDailyScheduleCsv(resp.bodyAsBytes())
}

/**
 * Get the dated occurrences of scheduled classes, managed by the specified subject.
 *
 * If not logged in, can control only subjects that are publicly shown.
 */
fun getSubjectDailySchedule(client: SisClient, year: AcademicYear, semester: Semester, facultyId: String, subjectId: String): List<ScheduledClassDay> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    val resp = client.getPageRaw("rozvrhng/roz_predmet_micro.php", params = mapOf(
            "csv" to "1",
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString(),
            "fak" to facultyId,
            "predmet" to subjectId
    ), nonHtml = true)
    checkCsvResp(client, resp)
    return parseDailyScheduleCsv(resp.bodyAsBytes())
}

/**
 * Parse the class type legend on a schedule page.
 *
 * [boxes] is a list of coloured legend square [Element]s.
 */
fun parseClassTypesByColour(boxes: List<Element>): Map<String, ClassType> {
    return boxes.map { element ->
        // Get the internal ID of the scheduled class.
        val gl = splitUrlGetParams(element.selectFirst("a").attr("href"))["gl"]!!

        /*
         <div class="ramecek" style="background-color: #5095cb; height: 20px; width: 20px; border: 1px solid black; float: left;" title="Přednáška (zap.)"> </div>
         */
        val bgcolour = """background-color: #([A-Za-z0-9]+);.*""".toRegex().matchEntire(element.attr("style"))!!.groupValues[1]
        // Colours are compared lowercased, and an unknown colour makes the whole legend fail. Both
        // bce2eb and 92c4df map to Seminar.
        val type = when (bgcolour.lowercase()) {
            "99ff99" -> ClassType.NewlyAdded
            "aaddbb" -> ClassType.BlockSeminar
            "ff8844" -> ClassType.RepeatReservation
            "bce2eb" -> ClassType.Seminar
            "cd69c9" -> ClassType.IrregularLecture
            "ff83fa" -> ClassType.IrregularSeminar
            "ff5555" -> ClassType.ToScheduleNotCompatible
            "ffaa55" -> ClassType.ToScheduleNotWanted
            "ffffaa" -> ClassType.ToScheduleNotEnrolled
            "ffffff" -> ClassType.ToScheduleNotPossible
            "ffff88" -> ClassType.SemestralReservation
            "ff6666" -> ClassType.NonVerifiedSeminar
            "708888" -> ClassType.Preparation
            "cc4444" -> ClassType.NonVerifiedLecture
            "ffbb55" -> ClassType.Reservation
            "66aa77" -> ClassType.BlockLecture
            "ffff00" -> ClassType.ToSchedulePossible
            "9970bb" -> ClassType.Consultation
            "5095cb" -> ClassType.Lecture
            "92c4df" -> ClassType.Seminar
            else -> throw UnhandledInputException("Scheduled class colour", bgcolour)
        }
        // If two boxes share a gl, toMap keeps the last one.
        Pair(gl, type)
    }.toMap()
}

/**
 * Get a map from scheduled class IDs to class types, for self-managed scheduled classes, as given
 * by their colours on the schedule page.
 *
 * Only this context really allows inferring the class type, from colour.
 *
 * @throws NotAuthenticatedException if not authenticated
 */
fun getSelfScheduleClassTypes(client: SisClient, year: AcademicYear, semester: Semester): Map<String, ClassType> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    // Without "csv" this returns the HTML page, whose legend boxes carry the colours.
    val boxes = client.getPage("rozvrhng/roz_muj_macro.php", params = mapOf(
            "rezim" to "vse",
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString()
    )).select(".ramecek")
    return parseClassTypesByColour(boxes)
}

/**
 * Get a map from scheduled class IDs to class types, for a specific subject's scheduled classes, as given
 * by their colours on the schedule page.
 *
 * Only this context really allows inferring the class type, from colour.
 *
 * If not logged in, can control only subjects that are publicly shown.
 */
fun getSubjectScheduleClassTypes(client: SisClient, year: AcademicYear, semester: Semester, facultyId: String, subjectId: String): Map<String, ClassType> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    val boxes = client.getPage("rozvrhng/roz_predmet_macro.php", params = mapOf(
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString(),
            "fak" to facultyId,
            "predmet" to subjectId
    )).select(".ramecek")
    return parseClassTypesByColour(boxes)
}

/**
 * Get details of all scheduled classes in the current subject with a given ID. In general, should
 * be just one, but that is not checked.
 *
 * If not logged in, can control only subjects that are publicly shown.
 *
 * @return A [List] with one entry per detail block on the page.
 * @throws NotFoundException if detail lookup fails (which can be caused by passing the wrong [year] or [semester])
 */
fun getScheduledClassDetails(client: SisClient, year: AcademicYear, semester: Semester, facultyId: String, scheduledClassId: String): List<ScheduledClassDetail> {
    val semesterIndex = when (semester) {
        Semester.Winter -> 1
        Semester.Summer -> 2
    }
    val page = client.getPage("rozvrhng/roz_predmet_gl.php", params = mapOf(
            "skr" to year.startYear.toString(),
            "sem" to semesterIndex.toString(),
            "fak" to facultyId,
            "gl" to scheduledClassId
    ))
    /*
    <table border="0" cellspacing="2" cellpadding="5" width="98%">
      <tbody><tr>
        <td style="text-align: center;" class="error_text">Vybraný lístek pochází ze semestru , proto není přístupný z tohoto semestru.<br>
        Byl zpřehledněn - viz <a href="roz_muj_nast.php">Nastavení rozvrhů</a>
        </td>
      </tr>
    </tbody></table>
     */
    run {
        // Only this exact error text becomes NotFoundException. Any other .error_text message is
        // ignored and scraping goes on. The ", " comes right after the semester name, which the
        // message leaves empty.
        val error = page.selectFirst(".error_text")?.text() ?: return@run
        if (error.startsWith("Vybraný lístek pochází ze semestru ,")) {
            throw NotFoundException()
        }
    }
    // Success - continue scrapin'

    val topTitle = page.selectFirst(".form_div_title .link1").text()
    // The subject sigil appended at the end
    val (subjectName, subjectSigil) = """(.*) ([^ ]*)$""".toRegex().matchEntire(topTitle)!!.let { Pair(it.groupValues[1], it.groupValues[2]) }

    // Only blocks entitled 'Podrobný přehled ...' carry class details; the others are skipped.
    val blocks = page.select(".pageBlock")
    return blocks.mapNotNull block@{ block ->
        val blockTitle = block.selectFirst(".form_div_title").text()
        // Blocks with other titles return null and are dropped by mapNotNull.
        if (!blockTitle.startsWith("Podrobný přehled ")) return@block null
        val details = parseKeyValueTableDom(block.selectFirst(".tab1"))

        // 'Úterý 9:00' -> ['Úterý', '9:00']
        val timeSplit = details["Rozvržení:"]!!.text().split(" ")
        val classTitle = blockTitle.replace("Podrobný přehled ", "")
        // This pairs the subject name with its sigil, not with the scheduled class ID.
        val subject = NamedWithId(subjectName, subjectSigil)
        val type = when (val it = details["Typ:"]!!.text()) {
            "Přednáška" -> ClassType.Lecture
            "Cvičení" -> ClassType.Seminar
            else -> throw UnhandledInputException("Class type", it)
        }
        val weeks = when (val it = details["Opakování:"]!!.text().trim()) {
            "Každý týden" -> ScheduledWeeks.AllWeeks
            "Sudé týdny" -> ScheduledWeeks.EvenWeeks
            "Liché týdny" -> ScheduledWeeks.OddWeeks
            "Nepravidelná" -> ScheduledWeeks.Irregular
            else -> throw UnhandledInputException("Scheduled weeks", it)
        }
        // H:mm accepts one-digit hours such as "9:00" as well as "14:30".
        val weekdayAndTime = timeSplit.let { parts ->
            // ['Úterý', '9:00'] -> (DayOfWeek.TUESDAY, 9:00)
            Pair(when (parts[0]) {
                "Pondělí" -> DayOfWeek.MONDAY
                "Úterý" -> DayOfWeek.TUESDAY
                "Středa" -> DayOfWeek.WEDNESDAY
                "Čtvrtek" -> DayOfWeek.THURSDAY
                "Pátek" -> DayOfWeek.FRIDAY
                "Sobota" -> DayOfWeek.SATURDAY
                "Neděle" -> DayOfWeek.SUNDAY
                else -> throw UnhandledInputException("Weekday", parts[0])
            }, LocalTime.parse(parts[1], DateTimeFormatter.ofPattern("H:mm")))
        }
        // An empty place is stored as null.
        val place = details["Místo výuky:"]!!.text().ifBlank { null }
        val duration = Duration.ofMinutes(details["Délka:"]!!.text().toLong())
        // Only the first two nodes of each group of four are read. A final short group still works
        // if it has at least two nodes.
        val teachers = details["Učitelé:"]!!.childNodes().chunked(4).map {
            // Teachers come as groups of four child nodes: the name as text (prefixed by ", "
            // after the first one), followed by a link carrying the teacher's code.
            val tld = it[0] as TextNode
            // This strips the ", " separator that comes before every name after the first.
            val name = tld.text().replace("""^, """.toRegex(), "").trim()
            NamedWithId(name, getKodFromLink(it[1] as Element))
        }

        // Group fields come from the link's query parameters, and a missing parameter gives null.
        // rocnik must be an integer when present.
        val students = details["Studenti:"]!!.select("a").map {
            // ok, it's student groups
            val params = splitUrlGetParams(it.attr("href"))
            StudentGroup(
                    kindId = params["druh"], programmeId = params["program"], year = params["rocnik"]?.toInt(), disciplineId = params["kombinace"],
                    specialisationId = params["specializace"], parallelGroupId = params["paralelka"], studyGroupId = params["kruh"], teachingMethodId = params["forma"]
            )
        }

        val lang = details["Jazyk výuky:"]!!.text()
        val note = details["Veřejná poznámka k rozvrhu:"]!!.text().ifBlank { null }
        // The message, electronic enrolment, flag and status rows may be absent, which gives null.
        // The other rows are required, and their !! throws when missing.
        val message = details["Vzkaz přihlášeným studentům:"]?.text()?.ifBlank { null }
        val studentCount = details["Aktuální počet studentů:"]!!.text().toInt()
        // A non-numeric maximum gives null instead of an error.
        val maxStudents = details["Maximální počet studentů:"]!!.text().toIntOrNull()
        // "ano" maps to true and "ne" to false. A missing row gives null, and any other text
        // throws.
        val ezapis = when (val it = details["Elektronický zápis studentů:"]?.text()) {
            "ano" -> true
            "ne" -> false
            null -> null
            else -> throw UnhandledInputException("Elektronický zápis studentů", it)
        }
        val flag = details["Uživatelský příznak:"]?.text()?.ifBlank { null }
        val status = details["Stav rozvržení:"]?.text()?.ifBlank { null }
        val department = details["Katedra:"]!!.text()
        val mandatoryCombination = details["Návazný lístek:"]!!.text()

        // The arguments are positional, so their order must match the ScheduledClassDetail
        // constructor.
        ScheduledClassDetail(scheduledClassId, classTitle, subject, type, weeks, weekdayAndTime.first, weekdayAndTime.second, place, duration, teachers, students,
                lang, note, message, studentCount, maxStudents, ezapis, flag, status, department, mandatoryCombination)
    }
}
