/*
 * Scrapes the signed-in student's own SIS pages into typed records. Each function fetches one page
 * through client.getPage and narrows it to one element with a CSS selector. It then passes that
 * element to a shared table parser and maps the Czech captions from the page onto fields. Dates on
 * both pages are read in dd.MM.yyyy form.
 */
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
    // The nested selector picks the inner table inside the page block, which holds the label/value
    // rows.
    val raw = client.getPage("omne/index.php", mapOf("do" to "info"))
        .selectFirst(".pageBlock .tab2 .tab2")

    // kv maps each label, colon included, to its value, and an absent label gives null. Optional
    // fields therefore stay null, and listOfNotNull drops missing entries: if only "Telefon:"
    // exists, phoneNums has one element.
    val kv = parseKeyValueTable(raw)

    // Numeric fields go through toInt, which throws on non-numeric text. The enrolment date is
    // expected to be present as dd.MM.yyyy (for example 01.10.2020), or LocalDate.parse throws.
    return UserInfo(
        surname = kv["Příjmení:"],
        firstName = kv["Jméno:"],
        middleName = kv["Prostřední jméno:"],
        maidenName = kv["Rodné příjmení:"],
        degreePrefix = kv["Titul:"],
        degreeSuffix = kv["Titul za:"],
        addresses = listOfNotNull(
            kv["Trvalá adresa:"],
            kv["Další adresa:"],
        ),
        contactAddress = kv["Doručovací adresa:"],
        dormitory = kv["Kolej:"],
        dormitoryRoom = kv["Pokoj:"],
        phoneNums = listOfNotNull(
            kv["Telefon:"],
            kv["Telefon 2:"],
        ),
        mobilePhoneNum = kv["Mobilní telefon:"],
        personalEmail = kv["Osobní e-mail:"],
        website = kv["URL:"],
        bankAccount = kv["Číslo účtu:"],
        bankAccountSpecificSymbol = kv["Specifický symbol:"],
        personId = kv["Číslo osoby (UKČO):"]?.toInt(),
        badgeId = kv["Číslo průkazu (čárový kód):"],
        badgeStatus = kv["Stav průkazu:"],
        login = kv["Login:"],
        faculty = kv["Fakulta:"],
        studyProgramme = kv["Studijní program:"],
        studyPlan = kv["Studijní plán:"],
        studyDiscipline = kv["Studijní obor:"],
        year = kv["Ročník:"]?.toInt(),
        studyGroup = kv["Studijní skupina:"]?.toInt(),
        studyDegree = kv["Druh studia:"],
        studyForm = kv["Forma studia:"],
        studyStatus = kv["Studijní stav:"],
        studyStatusValidity = kv["Platnost stud. stavu:"],
        enrolmentDate = LocalDate.parse(kv["Datum zápisu:"], DateTimeFormatter.ofPattern("dd.MM.yyyy")),
        authentication = kv["Autentizace:"]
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
    // The local helper keeps one date format for every date column, so "05.09.2021" becomes
    // 2021-09-05.
    fun parseDate(d: String): LocalDate {
        return LocalDate.parse(d, DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }

    val raw = client.getPage("omne/index.php", mapOf("do" to "sims"))
        .selectFirst("#sims")

    // Each row becomes a map from column header to cell. Any column read with !! must exist in
    // every row, or the whole call fails. Termination and stage-end dates are parsed only when
    // present.
    return parseDataTable(raw).map {
        StudyEnrollment(
            school = it["Škola"]!!,
            faculty = it["Fakulta"]!!,
            enrollmentDate = parseDate(it["Zápis"]!!),
            programmeId = it["Program"]!!,
            studyDegree = it["Druh"]!!,
            standardStudyLength = it["Std. délka studia"]!!.toInt(),
            terminationDate = it["Ukončení"]?.let { end -> parseDate(end) },
            terminationType = it["Způsob ukončení"],
            fromDate = parseDate(it["Etapa od"]!!),
            toDate = it["Etapa do"]?.let { end -> parseDate(end) },
            disciplines = listOfNotNull(it["Obor 1"], it["Obor 2"]),
            status = it["Stav"]!!,
            form = it["Forma"]!!,
            unpaidStudyPeriod = it["Nezpoplatněná doba studia"]
        )
    }
}
