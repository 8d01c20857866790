package soldafen.sis

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Fetches information about self
 *
 * Uses ("omne/index.php", mapOf("do" to "info"))
 *
 * @param client SisClient instance
 * @return User info
 */
fun getSelfUserInfo(client: SisClient): UserInfo {
    val raw = client.getPage("omne/index.php", mapOf("do" to "info"))
        .selectFirst(".pageBlock .tab2 .tab2")

    val kv = parseKeyValueTable(raw)

    // Labels are matched with their trailing colon. Absent ones become null, and listOfNotNull
    // drops them. The toInt fields throw NumberFormatException on non-digit text. "Datum zápisu:"
    // must be present and in dd.MM.yyyy form, otherwise parsing throws.
    return UserInfo(
        surname = kv["Příjmení:"],
        givenName = kv["Jméno:"],
        preferredName = kv["Prostřední jméno:"],
        birthName = kv["Rodné příjmení:"],
        degreesBefore = kv["Titul:"],
        degreesAfter = kv["Titul za:"],
        addresses = listOfNotNull(
            kv["Trvalá adresa:"],
            kv["Další adresa:"],
        ),
        delivery = kv["Doručovací adresa:"],
        dormitory = kv["Kolej:"],
        room = kv["Pokoj:"],
        telephoneNumbers = listOfNotNull(
            kv["Telefon:"],
            kv["Telefon 2:"],
        ),
        mobileNumber = kv["Mobilní telefon:"],
        eMailPrimary = kv["Osobní e-mail:"],
        webPage = kv["URL:"],
        paymentNumber = kv["Číslo účtu:"],
        paymentSymbol = kv["Specifický symbol:"],
        personNumberCse = kv["Číslo osoby (UKČO):"]?.toInt(),
        orderWarden = kv["Číslo průkazu (čárový kód):"],
        orderWardenStatus = kv["Stav průkazu:"],
        sisLogin = kv["Login:"],
        studyFaculty = kv["Fakulta:"],
        studyProgram = kv["Studijní program:"],
        studyPlan = kv["Studijní plán:"],
        studySpecializationCse = kv["Studijní obor:"],
        studyYearCse = kv["Ročník:"]?.toInt(),
        studyGroupCse = kv["Studijní skupina:"]?.toInt(),
        studyTypeCse = kv["Druh studia:"],
        studyForm = kv["Forma studia:"],
        studyStateCse = kv["Studijní stav:"],
        studyStateValidity = kv["Platnost stud. stavu:"],
        enrollmentDate = LocalDate.parse(kv["Datum zápisu:"], DateTimeFormatter.ofPattern("dd.MM.yyyy")),
        authenticationBy = kv["Autentizace:"]
    )
}

/**
 * Fetches information about self study enrollments
 *
 * Uses ("omne/index.php", mapOf("do" to "sims"))
 *
 * @param client SisClient instance
 * @return Study enrollments
 */
fun getSelfStudyEnrollments(client: SisClient): List<StudyEnrollment> {
    // The pattern needs two-digit day and month, so "05.09.2019" parses to 2019-09-05 while
    // "5.9.2019" throws DateTimeParseException.
    fun parseDate(d: String): LocalDate {
        return LocalDate.parse(d, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }

    val raw = client.getPage("omne/index.php", mapOf("do" to "sims"))
        .selectFirst("#sims")

    // Each row yields one enrollment. Columns read with !! must be present or the whole call fails
    // with NullPointerException. Missing end dates, ending and free period stay null, and absent
    // "Obor" columns are dropped from specializations.
    return parseDataTable(raw).map {
        StudyEnrollment(
            school = it["Škola"]!!,
            faculty = it["Fakulta"]!!,
            enrolled = parseDate(it["Zápis"]!!),
            program = it["Program"]!!,
            type = it["Druh"]!!,
            standardLength = it["Std. délka studia"]!!.toInt(),
            ended = it["Ukončení"]?.let { end -> parseDate(end) },
            ending = it["Způsob ukončení"],
            stageFrom = parseDate(it["Etapa od"]!!),
            stageTo = it["Etapa do"]?.let { end -> parseDate(end) },
            specializations = listOfNotNull(it["Obor 1"], it["Obor 2"]),
            state = it["Stav"]!!,
            form = it["Forma"]!!,
            freePeriod = it["Nezpoplatněná doba studia"]
        )
    }
}
