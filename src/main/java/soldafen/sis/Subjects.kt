/*
 * Scrapes subject data from SIS pages fetched through SisClient and turns their Czech table text
 * into typed values. searchSubjects pages through search results by calling searchSubjectsPage
 * until no next-page link shows up. Each result row goes through parseSemesters and
 * parseSemesterSpecificSubjectInfo, which in turn uses parseCompletionRequirements. getSubject
 * loads one subject page and reads its title, the last statistics table, two key-value tables and
 * the bilingual text blocks, then assembles a SubjectDetail. Unknown codes throw
 * UnhandledInputException, and missing required elements fail on the `!!` operators.
 */
package soldafen.sis

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Matching is exact and case-sensitive with no trimming, so callers must trim first, as the call
 * at 61 does; any unlisted string throws.
 */
fun parseCompletionRequirements(input: String): CompletionRequirements {
    return when (input) {
        "Z+Zk" -> CompletionRequirements.FinalExamAndCredit
        "Z(+Zk)" -> CompletionRequirements.MaybeFinalExamAndCredit
        "Z" -> CompletionRequirements.Credit
        "KZ" -> CompletionRequirements.ClassifiedCredit
        "Rigo" -> CompletionRequirements.RigorousThesis
        "SZ" -> CompletionRequirements.DoctoralExam
        "RZ" -> CompletionRequirements.RigorousExam
        "Kv" -> CompletionRequirements.Colloquium
        "Hodn" -> CompletionRequirements.DoctoralStudyEvaluation
        "KLP" -> CompletionRequirements.KlauzurniPrace
        "Zk" -> CompletionRequirements.FinalExam
        "Dise" -> CompletionRequirements.Dissertation
        "Dipl" -> CompletionRequirements.Thesis
        "Kv+Zk" -> CompletionRequirements.ColloquiumAndFinalExam
        "---" -> CompletionRequirements.Unspecified
        "Jiné" -> CompletionRequirements.Other
        else -> throw UnhandledInputException("Subject requirements", input)
    }
}

/**
 * "oba" yields both semesters; any other unlisted value throws.
 */
fun parseSemesters(input: String): Set<Semester> {
    return when (input) {
        "zimní" -> setOf(Semester.Winter)
        "letní" -> setOf(Semester.Summer)
        "oba" -> setOf(Semester.Summer, Semester.Winter)
        else -> throw UnhandledInputException("Semestr", input)
    }
}

/**
 * Each line looks like "letní s.: 2/1, Zk" or, with no prefix, "2/1, Zk". Tracing the first:
 * semesters becomes [Summer], str becomes "2/1, Zk", lectures are 2 and 1, and requirements are
 * FinalExam. A line without a colon applies the same info to both semesters. toMap keeps the last
 * pair for each key, so a later line for the same semester replaces an earlier one.
 */
fun parseSemesterSpecificSubjectInfo(lines: List<String>): Map<Semester, SemesterSpecificSubjectInfo> {
    return lines.flatMap {
        // Only a "[HT]" marker at the very end is stripped, which covers the last range left by
        // the split at 98.
        var str = it.replace(Regex("\\[HT\\]$"), "")

        val semesters: List<Semester>
        if (!str.contains(":")) {
            semesters = listOf(Semester.Winter, Semester.Summer)
        } else {
            val parts = str.split(":")
            val semesterStr = parts[0].trim()
            semesters = listOf(
                when (semesterStr) {
                    "zimní s." -> Semester.Winter
                    "letní s." -> Semester.Summer
                    else -> throw UnhandledInputException("Semester", semesterStr)
                }
            )
            // split splits on every colon, so any text after a second colon is dropped.
            str = parts[1].trim()
        }

        // parts[0] must be "x/y" with integers, or toInt throws; a line without a comma fails on
        // parts[1].
        val parts = str.split(",")
        val lectures = parts[0].split("/")
        val completionRequirements = parseCompletionRequirements(parts[1].trim())

        val semesterInfo = SemesterSpecificSubjectInfo(
            lectures[0].toInt(),
            lectures[1].toInt(),
            completionRequirements
        )

        semesters.map { Pair(it, semesterInfo) }
    }.toMap()
}

/**
 * Requests one page as a forced HTML table export of up to 1000 rows. Null filters are sent as
 * empty strings. Returns whether another page exists, together with the parsed rows.
 */
private fun searchSubjectsPage(
    client: SisClient,
    facultyId: String?,
    name: String?,
    id: String?,
    exactMatch: Boolean,
    page: Int
): Pair<Boolean, List<SubjectSimple>> {
    val doc = client.getPage("predmety/index.php", mapOf(
        "do" to "search",
        "b" to "Hledej",
        "table-force-export" to "1",
        "table-force-export-type" to "html",
        "pocet" to "1000",
        "stev_page" to page.toString(),
        "fac" to (facultyId ?: ""),
        "nazev" to (name ?: ""),
        "kod" to (id ?: ""),
        "match" to if (exactMatch) "exact" else "substring"
    ))

    // Any .link1 element inside #page_div counts as a sign that more pages follow.
    val hasNextPage = doc.select("#page_div .link1").size > 0
    val table = doc.selectFirst(".tab1")
    val rows = parseDataTable(table!!)
    val subjects = rows.map {
        // One cell holds several ranges separated by " [HT] ", and each piece becomes one input
        // line for parseSemesterSpecificSubjectInfo.
        val ranges = it["Rozsah, examinace"]!!.split(" [HT] ")
        SubjectSimple(
            it["Kód"]!!,
            it["Název"]!!,
            parseSemesters(it["Semestr"]!!),
            parseSemesterSpecificSubjectInfo(ranges),
            it["Katedra"]!!,
            it["Fakulta"]!!
        )
    }
    return Pair(hasNextPage, subjects)
}

/**
 * Pages are fetched one after another starting from 1, and results are appended in page order. The
 * loop stops at the first page reporting no next page.
 */
fun searchSubjects(client: SisClient, facultyId: String?, name: String?, id: String?, exactMatch: Boolean = false): List<SubjectSimple> {
    val result = ArrayList<SubjectSimple>()
    var page = 1
    while (true) {
        val (hasMore, loadedSubjects) = searchSubjectsPage(client, facultyId, name, id, exactMatch, page)
        result.addAll(loadedSubjects)
        if (!hasMore) {
            break
        }
        page++
    }
    return result
}

/**
 * Only the text before "(" counts; for example, "30 (15)" gives Limited(30). Any other non-numeric
 * value throws NumberFormatException.
 */
fun parseAttendance(input: String): Attendance {
    val value = input.split("(")[0].trim()
    return when (value) {
        "neomezen" -> Attendance.Unlimited
        "neurčen" -> Attendance.Unspecified
        else -> Attendance.Limited(value.toInt())
    }
}

/**
 * A value without "/" is used for both fields. "20 / neomezen" gives Limited(20) for the first
 * field and Unlimited for the second.
 */
fun parseSubjectAttendance(input: String): SubjectAttendance {
    if (!input.contains("/")) {
        val attendance = parseAttendance(input)
        return SubjectAttendance(attendance, attendance)
    }
    val parts = input.split("/")
    return SubjectAttendance(parseAttendance(parts[0].trim()), parseAttendance(parts[1].trim()))
}

fun getSubject(client: SisClient, id: String): SubjectDetail {
    val doc = client.getPage("predmety/index.php", mapOf(
            "do" to "predmet",
            "kod" to id
    ))

    val title = doc.selectFirst("#content .form_div_title")!!.text()
    // The title is split on " - ", and only the first two segments are kept; a title without " - "
    // throws on index 1.
    val nazev = title.split(" - ")[0]
    val anotace = title.split(" - ")[1]

    // The last .tab1 on the page is taken to be the statistics table.
    val statisticsTable = doc.select(".tab1").last()!!

    // Each year cell spans two rows, one per semester, so row i belongs to roky[i / 2];
    // "2020/2021" becomes 2020.
    val rokCells = statisticsTable.select("td[rowspan=2]")
    val roky = rokCells.map { AcademicYear(it.text().split("/")[0].toInt()) }

    // The year column is removed so that header index j lines up with the data cells that follow
    // the year cell.
    val headers = statisticsTable.select(".head2 td").map { it.text().trim() }.filter { it != "Akademický rok" }

    // A row with 10 cells also carries the rowspan year cell, so its indexes shift by one; the
    // paired row lacks that cell. Cells that are empty or "-" become null. Rows without a
    // pre-enrolled count are skipped by mapNotNull.
    val statistics = statisticsTable.select(".row1,.row2").withIndex().mapNotNull {(i, row) ->
        val rowValues = headers
                .flatMapIndexed { j, h -> listOf(Pair(h,
                        row.children()[j + if (row.children().size == 10) 1 else 0].text().trim().let{ if (it == "" || it == "-") null else it })) }
                .toMap()

        if (rowValues["# předběžně zapsaných"] == null) null else {
            val rok = roky[i / 2]
            val semestr = when (rowValues["semestr"]!!) {
                "zimní" -> Semester.Winter
                "letní" -> Semester.Summer
                else -> throw UnhandledInputException("Semester", rowValues["semestr"]!!)
            }
            if (rowValues["# předběžně zapsaných"]!! == "-") null else Pair(
                Pair(rok, semestr),
                SubjectStatistics(
                    rowValues["# předběžně zapsaných"]!!.toInt(),
                    rowValues["# v rozvrhu"]!!.toInt(),
                    rowValues["# závazně zapsaných bez uznaných"]!!.toInt(),
                    rowValues["# splněných (více)"]!!.toInt(),
                    rowValues["% úspěšnost"]!!.replace(",", ".").toFloat(),
                    rowValues["průměrná známka"]?.replace(",", ".")?.toFloat(),
                    rowValues["# zkoušení"]?.toInt(),
                    rowValues["průměrný úspěšný termín"]?.replace(",", ".")?.toFloat()
                )
            )
        }
    }.toMap()

    // The first .tab2 holds the general facts and the second holds guarantors and requisites. Keys
    // are the exact label texts, including the colon and, for some labels, a space before it.
    val tables = doc.select("#content .tab2")
    val table1 = parseKeyValueTableDom(tables[0])
    val table2 = parseKeyValueTableDom(tables[1])

    val nazevAnglicky = table1["Anglický název:"]!!.text()
    val garant = NamedWithId(
            table1["Zajišťuje:"]!!.text(),
            getKodFromLink(table1["Zajišťuje:"]!!.selectFirst("a")!!)
    )
    val fakulta = NamedWithId(
            table1["Fakulta:"]!!.text(),
            getKodFromLink(table1["Fakulta:"]!!.selectFirst("a")!!)
    )
    val platnost = table1["Platnost:"]!!.text()
    val semestr = parseSemesters(table1["Semestr:"]!!.text())
    val kredity = table1["E-Kredity:"]!!.text().toInt()

    // Every label starting with "Rozsah, examinace:" is collected, giving one line per semester
    // variant.
    val rozsahy = table1.filterKeys { it.startsWith("Rozsah, examinace:") }.map { it.value!!.text() }
    val rozsah = parseSemesterSpecificSubjectInfo(rozsahy)

    val pocetMistStudenti = parseSubjectAttendance(table1["Počet míst:"]!!.text())
    val minimalniObsazenost = parseSubjectAttendance(table1["Minimální obsazenost:"]!!.text())
    val stavPredmetu = table1["Stav předmětu:"]!!.text()
    // Only these three states are accepted; any other text throws.
    val vyucovan = when(stavPredmetu) {
        "vyučován" -> true
        "zrušen", "nevyučován" -> false
        else -> throw UnhandledInputException("Stav předmětu", stavPredmetu)
    }
    val jazykVyuky = table1["Jazyk výuky:"]!!.text()
    val zpusobVyuky = table1["Způsob výuky:"]!!.text()
    // Optional rows fall back to an empty list or null instead of failing.
    val dalsiInformace = table1["Další informace:"]?.select("a")?.map { it.attr("href") } ?: emptyList()
    val poznamka = table1["Poznámka:"]?.text()

    val garanti = table2["Garant:"]?.select("a")?.map { NamedWithId(it.text(), getKodFromLink(it)) } ?: emptyList()
    val trida = table2["Třída:"]?.select("a")?.map { NamedWithId(it.text(), getKodFromLink(it)) } ?: emptyList()
    val klasifikace = table2["Klasifikace:"]?.select("a")?.map { NamedWithId(it.text(), getKodFromLink(it)) } ?: emptyList()
    val prerekvizity = parseRequisites(table2["Prerekvizity :"])
    val korekvizity  = parseRequisites(table2["Korekvizity :"])
    val neslucitelnost = parseSubjectList(table2["Neslučitelnost :"])
    val jeNeslucitelnostPro = parseSubjectList(table2["Je neslučitelnost pro:"])
    val zameneo = parseSubjectList(table2["Záměnnost :"])
    val jeZameneo = parseSubjectList(table2["Je záměnnost pro:"])

    val cile = getBilingualText(doc, "pamela_A")
    val osnovy = getBilingualText(doc, "pamela_C")
    val podminky = getBilingualText(doc, "pamela_E")
    val literatura = getBilingualText(doc, "pamela_L")
    val pozadavky = getBilingualText(doc, "pamela_M")
    val prednasky = getBilingualText(doc, "pamela_P")
    val seminare = getBilingualText(doc, "pamela_S")
    val vlastniZdroje = getBilingualText(doc, "pamela_V")

    return SubjectDetail(
            nazev,
            anotace,
            nazevAnglicky,
            garant,
            fakulta,
            platnost,
            semestr,
            kredity,
            rozsah,
            pocetMistStudenti,
            minimalniObsazenost,
            vyucovan,
            jazykVyuky,
            zpusobVyuky,
            dalsiInformace,
            poznamka,
            garanti,
            trida,
            klasifikace,
            prerekvizity,
            korekvizity,
            neslucitelnost,
            jeNeslucitelnostPro,
            zameneo,
            jeZameneo,
            cile,
            osnovy,
            podminky,
            literatura,
            pozadavky,
            prednasky,
            seminare,
            vlastniZdroje,
            statistics
    )
}

/**
 * Mutates the given element in place. It drops the first child, then removes every element whose
 * text is blank (the element itself is included in allElements), then strips all inline style
 * attributes before returning the inner HTML.
 */
private fun simplifiedHtml(element: Element): String {
    element.child(0).remove()
    for (empty in element.allElements.filter { it.text().isBlank() }) {
        empty.remove()
    }
    for(all in element.allElements) {
        all.removeAttr("style")
    }
    return element.html()
}

/**
 * Looks up the ids name + "_CZE" and name + "_ENG"; a missing block gives null for that language
 * only.
 */
private fun getBilingualText(document: Document, name: String): BilingualText {
    val cze = document.selectFirst("#" + name + "_CZE")
    val czeHtml = if (cze == null) null else simplifiedHtml(cze)
    val eng = document.selectFirst("#" + name + "_ENG")
    val engHtml = if (eng == null) null else simplifiedHtml(eng)

    return BilingualText(czeHtml, engHtml)
}

/**
 * The name is taken from the quoted argument of the ShowHint call in onmousemove. matchEntire
 * needs the whole attribute to match, otherwise the `!!` throws. The code comes from
 * getKodFromLink.
 */
private fun parseSubjectLink(element: Element): NamedWithId {
    val regex = Regex("ShowHint\\('hint',this.id,0,'(.*)'\\);")
    val match = regex.matchEntire(element.attr("onmousemove"))!!
    val nazev = match.groupValues[1]
    return NamedWithId(nazev, getKodFromLink(element))
}

private fun parseSubjectList(element: Element?): List<NamedWithId> {
    return element?.select("a")?.map { parseSubjectLink(it) } ?: emptyList<NamedWithId>()
}

/**
 * An `a` child is a single subject, wrapped as a group with limit 0 and 0 points. Any other child
 * is a group described by the hint script on its span. This regex expects spaces after the commas,
 * unlike the one at 300.
 */
private fun parseRequisites(element: Element?): List<RequisiteGroup> {
    return element?.children()?.map { child ->
        if (child.tagName() == "a") {
            val (nazev, kod) = parseSubjectLink(child)
            RequisiteGroup(0, listOf(RequisiteSubject(nazev, kod, 0)))
        } else {
            val regex = Regex("ShowHint\\('hint', this.id, 0, '(.*)'\\);")
            val match = regex.matchEntire(child.selectFirst("span")!!.attr("onmouseover"))!!
            // The hint HTML is embedded in JS with hex-escaped characters
            val js = match.groupValues[1]
            // Each \xNN escape becomes the character with that hex code; for example, "\x41"
            // becomes "A". Non-hex letters are accepted by the pattern but make toInt(16) throw.
            val html = Regex("\\\\x([0-9A-Za-z]{2})").replace(js) { (it.groupValues[1].toInt(16)).toChar().toString() }
            // The group limit is read from the text "Limit pro plnění skupiny: N"; if that text is
            // missing, the `!!` throws.
            val limit = Regex("Limit pro plnění skupiny: (\\d+)").find(html)!!.groupValues[1].toInt()
            // Each hint row has a first cell of "CODE - Name", split so that index 0 is the code
            // and index 1 is the name. The second cell must be exactly "N body".
            val skupina = Jsoup.parse(html).select("tr").map {
                val nazevAKod = it.child(0).text().split(" - ")
                val bodyKRozvrhu = Regex("(\\d+) body").matchEntire(it.child(1).text())!!.groupValues[1]
                return@map RequisiteSubject(nazevAKod[1], nazevAKod[0], bodyKRozvrhu.toInt())
            }
            RequisiteGroup(limit, skupina)
        }
    } ?: emptyList<RequisiteGroup>()
}
