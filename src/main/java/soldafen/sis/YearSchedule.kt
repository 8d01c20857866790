/*
 * Fetches the academic-year schedule page with a filter and turns its last ".tab1" table into
 * ScheduleEvent rows. getSemesterStartDates builds on this by requesting only "VYUKA" events,
 * sorting them into winter or summer by their note, and keeping the earliest start for each
 * semester.
 */
package soldafen.sis

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Get the academic year's schedule.
 * @param eventType if a type (e.g. VYUKA) is specified, only events of that type will be retrieved
 */
fun getYearSchedule(client: SisClient, eventType: String?): List<ScheduleEvent> {
    val params = mapOf(
        "do" to "filtr",
        "moje" to "0",
        "fak" to "",
        "skr" to "",
        "hartyp" to (eventType ?: "")
    )
    val page = client.getPage("harmonogram/index.php", params)
    val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    // A row missing "Fakulta" or "Název" throws at the !! checks.
    return parseDataTable(page.select(".tab1").last()).map {
        ScheduleEvent(
            LocalDateTime.parse(it["Od"], dateFormat),
            LocalDateTime.parse(it["Do"], dateFormat),
            it["Fakulta"]!!,
            it["Název"]!!,
            it["Poznámka"]
        )
    }
}

/**
 * Get all dates when semesters start.
 */
fun getSemesterStartDates(client: SisClient): List<SemesterStartDate> {
    val schedule = getYearSchedule(client, "VYUKA")
    val semesterStarts = schedule.mapNotNull {
        // The winter test runs first, so a note that matches both goes to winter; matching is by
        // substring. A summer start in calendar year Y belongs to AcademicYear(Y - 1).
        when {
            (it.note?.lowercase() ?: "").let { note -> "zimní" in note || "zs" in note } ->
                Pair(Pair(AcademicYear(it.from.year), Semester.Winter), it.from)
            (it.note?.lowercase() ?: "").let { note -> "letní" in note || "ls" in note } ->
                Pair(Pair(AcademicYear(it.from.year - 1), Semester.Summer), it.from)
            else -> null
        }
    }.groupBy { it.first }
    // groupBy never yields an empty list, so minOf always finds the earliest start for each key.
    return semesterStarts.map { (semester, starts) -> SemesterStartDate(semester.first, semester.second, starts.minOf {
        it.second
    }) }
}
