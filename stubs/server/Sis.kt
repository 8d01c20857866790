// Stand-in for SIS, the university's student information system (https://is.cuni.cz/studium/),
// serving exactly what soldafen's SisClient and sis/*.kt fetch: login.php/verif.php sign-in with
// sessions (cookie + id/tid), anonymous sessions from index.php, personal records (omne), the year
// schedule (harmonogram), own and subject schedules (rozvrhng: CSV in Windows-1250 and the HTML
// legend of coloured class boxes, class details), faculties, subject detail and search (predmety),
// and code lists (ciselniky). Everything shown comes from the data file's "sis" section:
//   faculties [{id, name, short}]; students {username: {info {SIS label: value}, enrollments [{column: value}]}};
//   events [{year, semester?, type (VYUKA, PRAZDNINY, ...), name, faculty, from, to, note}] (the year schedule; a
//   class's dates count its weeks from its semester's VYUKA start and skip PRAZDNINY); subjects [{code, name, faculty,
//   department, semester, ranges, ..., prerequisites, texts, statistics, public}]; classes [{id, subId, year,
//   semester, subject, type (lecture|seminar), day (1 = Monday), start, duration, room, firstWeek, weekCount,
//   weeks (""|sude|liche), oneShotWeek?, dates?, teachers, students (usernames), groups, ...}];
//   codeLists [{id, name, columns, rows}]; searchPageSize (the search's largest page).
package stubs

import java.nio.charset.Charset
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Imitates the pages of a student information system, built on each request from the data file's
 * "sis" section. handle routes by the path after the base: login.php stores a form's hidden values
 * under a new login cookie, and verif.php removes that entry, so each form posts once; matching
 * values and good credentials create a signed-in Session whose id and tid later requests must
 * carry. A request for index.php with no session and no id gets a new anonymous Session; other
 * requests without a session redirect to login.php. shell marks anonymous pages with #flogin,
 * schedules come as HTML or Windows-1250 CSV, and code lists need the session key.
 */
object Sis {
    /** A signed-in session (user set, with id and tid) or an anonymous one. key guards the code lists. */
    private class Session(val user: String?, val id: String, val tid: String, val key: String)
    private class LoginForm(val id: String, val tstmp: String, val accode: String)

    private const val BASE = "/studium/"
    private const val COOKIE = "SIS_SESSION"
    private const val LOGIN_COOKIE = "SIS_LOGIN"
    private const val UNIVERSITY = "11000"
    private val sessions = ConcurrentHashMap<String, Session>()
    private val loginForms = ConcurrentHashMap<String, LoginForm>()
    private val random = SecureRandom()
    private val LOGIN_ONLY = setOf("omne/index.php", "rozvrhng/roz_muj_macro.php", "rozvrhng/roz_muj_micro.php")
    private val DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val WEEKDAYS = listOf("Pondělí", "Úterý", "Středa", "Čtvrtek", "Pátek", "Sobota", "Neděle")
    private val SIMS_COLUMNS = listOf("Škola", "Fakulta", "Zápis", "Program", "Druh", "Std. délka studia", "Ukončení",
        "Způsob ukončení", "Etapa od", "Etapa do", "Obor 1", "Obor 2", "Stav", "Forma", "Nezpoplatněná doba studia")
    private val STAT_COLUMNS = listOf("# předběžně zapsaných", "# v rozvrhu", "# závazně zapsaných bez uznaných",
        "# splněných (více)", "% úspěšnost", "průměrná známka", "# zkoušení", "průměrný úspěšný termín")
    private val TEXT_TITLES = mapOf("A" to "Anotace", "C" to "Cíl předmětu", "E" to "Podmínky zakončení předmětu",
        "L" to "Literatura", "M" to "Metody výuky", "P" to "Požadavky ke zkoušce", "S" to "Sylabus", "V" to "Vstupní požadavky")
    /** Class type in the data -> (legend colour, legend title, "Typ:" on the detail page). */
    private val TYPES = mapOf("lecture" to Triple("5095cb", "Přednáška", "Přednáška"),
        "seminar" to Triple("bce2eb", "Cvičení", "Cvičení"))

    private fun token(n: Int) = (1..n).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    // ---- data access
    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.n(k: String): Int? = s(k)?.toIntOrNull()
    private fun JsonObject.objs(k: String): List<JsonObject> = (this[k] as? JsonArray)?.map { it.jsonObject } ?: emptyList()
    private fun JsonObject.strs(k: String): List<String> = (this[k] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject
    private fun JsonObject?.orEmpty() = this ?: JsonObject(emptyMap())
    private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
    private fun JsonElement.str(): String = if (this is JsonNull) "" else jsonPrimitive.content

    private val sis get() = data["sis"]!!.jsonObject
    private fun faculties() = sis.objs("faculties")
    private fun faculty(id: String?) = faculties().firstOrNull { it.s("id") == id }
    private fun subjects() = sis.objs("subjects")
    private fun subject(code: String?) = subjects().firstOrNull { it.s("code") == code }
    private fun subjectName(code: String) = subject(code)?.s("name") ?: code
    private fun classes() = sis.objs("classes")
    private fun events() = sis.objs("events")
    private fun student(user: String) = sis["students"]?.jsonObject?.get(user) as? JsonObject

    fun handle(r: Request) {
        val page = r.path.removePrefix(BASE).removePrefix("/studium").ifEmpty { "index.php" }
        when (page) {
            "login.php" -> return loginPage(r)
            "verif.php" -> return verif(r)
        }
        // index.php without a session starts an anonymous one.
        val found = session(r)
        val newCookie = if (found == null && page == "index.php" && r.params["id"].isNullOrEmpty()) token(32) else null
        val s = found ?: newCookie?.let { Session(null, "", "", token(16)).also { x -> sessions[it] = x } }
        if (s == null || (s.user == null && page in LOGIN_ONLY)) return r.redirect(BASE + "login.php?session=expired")
        when (page) {
            "index.php" -> r.html(shell(s, indexPage(s)), cookies = newCookie?.let { mapOf(COOKIE to it) } ?: emptyMap())
            "omne/index.php" -> when (r.params["do"]) {
                "info" -> r.html(shell(s, userInfo(s.user!!)))
                "sims" -> r.html(shell(s, enrollments(s.user!!)))
                else -> r.notFound()
            }
            "harmonogram/index.php" -> r.html(shell(s, yearSchedule(r)))
            "rozvrhng/roz_muj_macro.php", "rozvrhng/roz_muj_micro.php" -> {
                val list = semesterClasses(r).filter { s.user in it.strs("students") }
                schedule(r, s, list, page.endsWith("micro.php"), "Můj rozvrh")
            }
            "rozvrhng/roz_predmet_macro.php", "rozvrhng/roz_predmet_micro.php" -> subjectSchedule(r, s, page.endsWith("micro.php"))
            "rozvrhng/roz_predmet_gl.php" -> classDetail(r, s)
            "rozvrhng/roz_nastaveni.php" -> r.html(shell(s, facultySettings()))
            "predmety/index.php" -> when (r.params["do"]) {
                "predmet" -> r.html(shell(s, subjectDetail(r.params["kod"])))
                "search" -> r.html(shell(s, search(r)))
                else -> r.notFound()
            }
            "ciselniky/index.php" -> r.html(shell(s, codeList(r, s)))
            else -> r.notFound()
        }
    }

    /** The request's session: its cookie names one, and a signed-in one also needs its id and tid. */
    private fun session(r: Request): Session? {
        val s = r.cookies[COOKIE]?.let { sessions[it] } ?: return null
        val id = r.params["id"].orEmpty()
        return if (s.user != null) s.takeIf { id == s.id && r.params["tid"].orEmpty() == s.tid } else s.takeIf { id.isEmpty() }
    }

    // ---- sign-in
    private fun loginPage(r: Request) {
        val cookie = token(32)
        val form = LoginForm(token(24), (System.currentTimeMillis() / 1000).toString(), token(10))
        if (loginForms.size > 10000) loginForms.clear()
        loginForms[cookie] = form
        val error = if (r.params["err"] != null) "<div class=\"error_text\">Chybné přihlašovací jméno nebo heslo.</div>" else ""
        r.html(html("""<div class="form_div_title">Přihlášení do SIS</div>$error
            <form id="flogin" name="flogin" method="post" action="verif.php">
            <label>Login: <input type="text" name="login"></label> <label>Heslo: <input type="password" name="heslo"></label>
            <input type="hidden" name="id" value="${form.id}"><input type="hidden" name="tstmp" value="${form.tstmp}">
            <input type="hidden" name="accode" value="${form.accode}"><input type="hidden" name="sso_autologin" value="1">
            <input type="submit" name="all" value="Přihlásit se"></form>"""), cookies = mapOf(LOGIN_COOKIE to cookie))
    }

    /** Checks the login form against the one login.php gave and the credentials; on success a new session. */
    private fun verif(r: Request) {
        val form = r.cookies[LOGIN_COOKIE]?.let { loginForms.remove(it) }
        val p = r.form
        val ok = form != null && p["id"] == form.id && p["tstmp"] == form.tstmp && p["accode"] == form.accode &&
            credentialsOk(p["login"].orEmpty(), p["heslo"].orEmpty())
        if (!ok) return r.redirect(BASE + "login.php?err=1")
        val cookie = token(32)
        val s = Session(p["login"]!!, token(32), (100000 + random.nextInt(900000)).toString(), token(16))
        sessions[cookie] = s
        r.redirect(BASE + "index.php?id=${s.id}&tid=${s.tid}", mapOf(COOKIE to cookie))
    }

    // ---- page pieces
    private fun html(body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Studijní informační systém</title></head><body>$body</body></html>"

    /** Anonymous pages carry a login box (#flogin), which is how the client tells them from signed-in ones. */
    private fun shell(s: Session, body: String) = html(
        (if (s.user == null) "<div id=\"flogin\"><a href=\"${BASE}login.php\">Přihlásit se</a></div>"
        else "<div id=\"user\">Přihlášený uživatel: ${esc(s.user)}</div>") + "<div id=\"content\">$body</div>")

    private fun title(t: String) = "<div class=\"form_div_title\">$t</div>"
    private fun block(t: String, body: String) = "<div class=\"pageBlock\">${title(t)}$body</div>"
    private fun error(text: String) = "<table><tr><td class=\"error_text\">${esc(text)}</td></tr></table>"

    /** A table whose first row is the header (.head1) and whose rows alternate .row1/.row2; cells already HTML. */
    private fun dataTable(cls: String, headers: List<String>, rows: List<List<String>>, attrs: String = "") =
        "<table class=\"$cls\"$attrs><tr class=\"head1\">" + headers.joinToString("") { "<td>${esc(it)}</td>" } + "</tr>" +
            rows.withIndex().joinToString("") { (i, row) ->
                "<tr class=\"row${i % 2 + 1}\">" + row.joinToString("") { "<td>$it</td>" } + "</tr>"
            } + "</table>"

    /** Rows of label and HTML value. */
    private fun kvTable(cls: String, rows: List<Pair<String, String>>) =
        "<table class=\"$cls\">" + rows.joinToString("") { (k, v) -> "<tr><td>${esc(k)}</td><td>$v</td></tr>" } + "</table>"

    private fun link(href: String, text: String, attrs: String = "") = "<a href=\"${esc(href)}\"$attrs>${esc(text)}</a>"
    private fun query(vararg p: Pair<String, Any?>) = p.joinToString("&") { (k, v) -> "$k=${urlEncode(v?.toString() ?: "")}" }

    private fun indexPage(s: Session) = title("Studijní informační systém") +
        "<ul><li>" + link(BASE + "predmety/index.php?do=search", "Předměty") + "</li><li>" +
        link(BASE + "ciselniky/index.php?" + query("KEY" to s.key, "akce" to "cis_v_seznam"), "Číselníky", " id=\"hint_ciselniky\"") +
        "</li><li>" + link(BASE + "harmonogram/index.php", "Harmonogram") + "</li>" +
        (if (s.user != null) "<li>" + link(BASE + "omne/index.php?do=info", "O mně") + "</li>" else "") + "</ul>"

    // ---- personal records
    private fun userInfo(user: String): String {
        val info = student(user)?.get("info") as? JsonObject ?: JsonObject(emptyMap())
        val rows = info.filterKeys { it != "Login" }.map { (k, v) -> "$k:" to esc(v.str()) } + ("Login:" to esc(user))
        return block("Osobní údaje", "<table class=\"tab2\"><tr><td>${kvTable("tab2", rows)}</td></tr></table>")
    }

    private fun enrollments(user: String): String {
        val rows = student(user)?.objs("enrollments").orEmpty().map { e -> SIMS_COLUMNS.map { esc(e.s(it).orEmpty()) } }
        return block("Studia", dataTable("tab1", SIMS_COLUMNS, rows, " id=\"sims\""))
    }

    // ---- year schedule
    private fun yearSchedule(r: Request): String {
        val (skr, fak, type) = listOf("skr", "fak", "hartyp").map { r.params[it].orEmpty() }
        val rows = events().filter {
            (skr.isEmpty() || it.s("year") == skr) && (type.isEmpty() || it.s("type") == type) &&
                (fak.isEmpty() || it.s("faculty") == fak || it.s("faculty") == UNIVERSITY)
        }.sortedBy { it.s("from") }.map { e ->
            listOf(LocalDateTime.parse(e.s("from")).format(DATE_TIME), LocalDateTime.parse(e.s("to")).format(DATE_TIME),
                faculty(e.s("faculty"))?.s("name") ?: e.s("faculty").orEmpty(), e.s("name").orEmpty(), e.s("note").orEmpty()).map(::esc)
        }
        return block("Harmonogram akademického roku", dataTable("tab1", listOf("Od", "Do", "Fakulta", "Název", "Poznámka"), rows))
    }

    // ---- schedules
    private fun semesterClasses(r: Request) = classes().filter { it.s("year") == r.params["skr"] && it.s("semester") == r.params["sem"] }
    private fun classFaculty(c: JsonObject) = subject(c.s("subject"))?.s("faculty")
    private fun minutes(t: String?) = t?.let { LocalTime.parse(it, DateTimeFormatter.ofPattern("H:mm")) }?.let { it.hour * 60 + it.minute }
    private fun teacherNames(c: JsonObject) = c.objs("teachers").joinToString(", ") { it.s("name").orEmpty() }
    private fun csvLine(vararg v: Any?) = v.joinToString(";") { (it?.toString() ?: "").replace(";", ",").replace("\n", " ") }

    private fun dayRange(e: JsonObject) = LocalDateTime.parse(e.s("from")).toLocalDate()..LocalDateTime.parse(e.s("to")).toLocalDate()

    /** The dates a class meets: its "dates" if given, else its weeks counted from the semester's teaching start, minus holidays. */
    private fun classDates(c: JsonObject): List<LocalDate> {
        if (c["dates"] != null) return c.strs("dates").map(LocalDate::parse)
        val fak = classFaculty(c)
        val teaching = events().filter {
            it.s("type") == "VYUKA" && it.s("year") == c.s("year") && it.s("semester") == c.s("semester") &&
                (it.s("faculty") == fak || it.s("faculty") == UNIVERSITY)
        }
        val monday = teaching.minOfOrNull { dayRange(it).start }?.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            ?: return emptyList()
        val first = c.n("firstWeek") ?: 1
        val weeks = c.n("oneShotWeek")?.let { listOf(it) } ?: (first until first + (c.n("weekCount") ?: 14)).toList()
        val parity = when (c.s("weeks")) { "sude" -> 0; "liche" -> 1; else -> null }
        val holidays = events().filter { it.s("type") == "PRAZDNINY" }.map(::dayRange)
        return weeks.filter { parity == null || it % 2 == parity }
            .map { monday.plusWeeks(it - 1L).plusDays((c.n("day") ?: 1) - 1L) }
            .filter { d -> holidays.none { d in it } && teaching.any { d <= dayRange(it).endInclusive } }
    }

    /** Weekly (macro) or dated (micro) CSV, or without csv=1 the HTML page with the legend boxes. */
    private fun schedule(r: Request, s: Session, list: List<JsonObject>, micro: Boolean, heading: String) {
        if (r.params["csv"] == "1") {
            val lines = if (!micro) {
                listOf(csvLine("Lístek", "Paralelka", "Kód předmětu", "Název předmětu", "Den", "Začátek", "Místnost", "Délka",
                    "První týden", "Jednorázově v týdnu", "Počet týdnů", "Týdny", "Vyučující")) +
                    list.sortedWith(compareBy({ it.n("day") }, { minutes(it.s("start")) })).map { c ->
                        csvLine(c.s("id"), c.s("subId"), c.s("subject"), subjectName(c.s("subject")!!), c.n("day"), minutes(c.s("start")),
                            c.s("room"), c.n("duration"), c.n("firstWeek").takeIf { c.n("oneShotWeek") == null }, c.n("oneShotWeek"),
                            c.n("weekCount").takeIf { c.n("oneShotWeek") == null }, c.s("weeks"), teacherNames(c))
                    }
            } else {
                listOf(csvLine("Lístek", "Paralelka", "Kód předmětu", "Název předmětu", "Den", "Datum", "Začátek", "Místnost", "Délka", "Vyučující")) +
                    list.flatMap { c -> classDates(c).map { it to c } }
                        .sortedWith(compareBy({ it.first }, { minutes(it.second.s("start")) })).map { (d, c) ->
                            csvLine(c.s("id"), c.s("subId"), c.s("subject"), subjectName(c.s("subject")!!), d.dayOfWeek.value,
                                "${d.dayOfMonth}.${d.monthValue}.${d.year}", minutes(c.s("start")), c.s("room"), c.n("duration"), teacherNames(c))
                        }
            }
            return r.respond(200, lines.joinToString("\n") + "\n", "application/csv", Charset.forName("windows-1250"))
        }
        val semName = if (r.params["sem"] == "2") "letní" else "zimní"
        val rows = list.sortedWith(compareBy({ it.n("day") }, { minutes(it.s("start")) })).map { c ->
            val (colour, typeTitle) = TYPES[c.s("type")] ?: TYPES.getValue("seminar")
            val gl = "roz_predmet_gl.php?" + query("skr" to c.s("year"), "sem" to c.s("semester"), "fak" to classFaculty(c), "gl" to c.s("id"))
            listOf("<div class=\"ramecek\" style=\"background-color: #$colour; height: 20px; width: 20px; border: 1px solid black; " +
                "float: left;\" title=\"$typeTitle\"><a href=\"${esc(gl)}\">&nbsp;</a></div>",
                esc(WEEKDAYS.getOrElse((c.n("day") ?: 1) - 1) { "" } + " " + c.s("start").orEmpty()),
                esc(subjectName(c.s("subject")!!)), esc(c.s("subId").orEmpty()), esc(c.s("room").orEmpty()), esc(teacherNames(c)))
        }
        r.html(shell(s, block("$heading ${r.params["skr"]}/${(r.params["skr"]?.toIntOrNull() ?: 0) + 1}, $semName semestr",
            dataTable("rozvrh", listOf("", "Čas", "Předmět", "Lístek", "Místnost", "Vyučující"), rows))))
    }

    /** A subject's schedule; an unknown subject or faculty gives an HTML error page, a hidden one asks anonymous users to sign in. */
    private fun subjectSchedule(r: Request, s: Session, micro: Boolean) {
        val subj = subject(r.params["predmet"])?.takeIf { it.s("faculty") == r.params["fak"] }
            ?: return r.html(shell(s, error("Předmět nebyl nalezen.")))
        if (s.user == null && subj.s("public") == "false") return r.html(shell(s, error("Rozvrh předmětu je přístupný jen po přihlášení.")))
        schedule(r, s, semesterClasses(r).filter { it.s("subject") == subj.s("code") }, micro, "Rozvrh předmětu ${subj.s("code")},")
    }

    private fun classDetail(r: Request, s: Session) {
        val c = semesterClasses(r).firstOrNull { it.s("id") == r.params["gl"] && classFaculty(it) == r.params["fak"] }
            ?: return r.html(shell(s, error("Vybraný lístek pochází ze semestru , proto není přístupný z tohoto semestru.")))
        val subj = subject(c.s("subject"))!!
        if (s.user == null && subj.s("public") == "false") return r.html(shell(s, error("Rozvrh předmětu je přístupný jen po přihlášení.")))
        val weeks = when {
            c["dates"] != null -> "Nepravidelná"
            c.s("weeks") == "sude" -> "Sudé týdny"
            c.s("weeks") == "liche" -> "Liché týdny"
            else -> "Každý týden"
        }
        val teachers = c.objs("teachers").withIndex().joinToString("") { (i, t) ->
            (if (i > 0) ", " else "") + esc(t.s("name").orEmpty()) +
                link("../kdojekdo/index.php?" + query("do" to "detailuc", "kod" to t.s("id")), "i") + " <span class=\"sep\"></span>"
        }
        val groups = c.objs("groups").joinToString(", ") { g ->
            link("../kdojekdo/index.php?do=skupina&" + g.keys.joinToString("&") { "$it=${urlEncode(g.s(it).orEmpty())}" },
                g.values.joinToString(" ") { it.str() })
        }
        val opt = listOfNotNull(
            c.s("message")?.let { "Vzkaz přihlášeným studentům:" to esc(it) },
            c.s("electronicEnrollment")?.let { "Elektronický zápis studentů:" to if (it == "true") "ano" else "ne" },
            c.s("flag")?.let { "Uživatelský příznak:" to esc(it) },
            c.s("state")?.let { "Stav rozvržení:" to esc(it) })
        val rows = listOf(
            "Typ:" to (TYPES[c.s("type")] ?: TYPES.getValue("seminar")).third,
            "Opakování:" to weeks,
            "Rozvržení:" to esc(WEEKDAYS[(c.n("day") ?: 1) - 1] + " " + c.s("start")),
            "Místo výuky:" to esc(c.s("room").orEmpty()),
            "Délka:" to c.n("duration").toString(),
            "Učitelé:" to teachers,
            "Studenti:" to groups,
            "Jazyk výuky:" to esc(c.s("language") ?: subj.s("language").orEmpty()),
            "Veřejná poznámka k rozvrhu:" to esc(c.s("note").orEmpty()),
            "Aktuální počet studentů:" to c.strs("students").size.toString(),
            "Maximální počet studentů:" to (c.n("max")?.toString() ?: "neomezen")) + opt + listOf(
            "Katedra:" to esc(subj.obj("department")?.s("name").orEmpty()),
            "Návazný lístek:" to esc(c.s("followUp").orEmpty()))
        r.html(shell(s, block("Rozvrh předmětu " + link("../predmety/index.php?" + query("do" to "predmet", "kod" to subj.s("code")),
            "${subj.s("name")} ${subj.s("code")}", " class=\"link1\""), "") +
            block("Podrobný přehled ${esc(c.s("subId").orEmpty())}", kvTable("tab1", rows))))
    }

    private fun facultySettings() = block("Nastavení rozvrhu", "<form id=\"setFakForm\" method=\"post\">" +
        dataTable("tab1", listOf("Kód", "Název", "Fakulta"), faculties().map { f ->
            listOf(f.s("id"), f.s("name"), f.s("short")).map { esc(it.orEmpty()) }
        }) + "</form>")

    // ---- subjects
    private fun subjectLink(code: String) = link("index.php?" + query("do" to "predmet", "kod" to code), code,
        " id=\"p_$code\" onmousemove=\"${esc("ShowHint('hint',this.id,0,'${subjectName(code)}');")}\"")

    private fun people(list: List<JsonObject>, what: String) =
        list.joinToString(", ") { link("../kdojekdo/index.php?" + query("do" to what, "kod" to it.s("id")), it.s("name").orEmpty()) }

    /** Requisites: a code is a link; {"limit", "subjects": {code: points}} a group whose hint table hides in JS-escaped HTML. */
    private fun requisites(list: JsonArray?) = list.orEmpty().withIndex().joinToString(" ") { (i, e) ->
        if (e is JsonPrimitive) subjectLink(e.content) else {
            val g = e.jsonObject
            val inner = "<div>Limit pro plnění skupiny: ${g.n("limit") ?: 0}</div><table>" +
                g.obj("subjects").orEmpty().entries.joinToString("") { (code, pts) ->
                    "<tr><td>${esc(code)} - ${esc(subjectName(code))}</td><td>${pts.str()} body</td></tr>"
                } + "</table>"
            val js = inner.map { if (it in "<>'\"\\&") "\\x%02X".format(it.code) else "$it" }.joinToString("")
            "<span id=\"req$i\" onmouseover=\"${esc("ShowHint('hint', this.id, 0, '$js');")}\">skupina předmětů</span>"
        }
    }

    private fun subjectDetail(code: String?): String {
        val p = subject(code) ?: return error("Předmět nebyl nalezen.")
        val c = p.s("code")!!
        val fak = faculty(p.s("faculty"))
        val dep = p.obj("department")
        val ranges = p.strs("ranges").withIndex().map { (i, r) -> (if (i == 0) "Rozsah, examinace:" else "") to esc("$r [HT]") }
        val table1 = listOf("Anglický název:" to esc(p.s("englishName").orEmpty()),
            "Zajišťuje:" to link("../kdojekdo/index.php?" + query("do" to "katedra", "kod" to dep?.s("id")), dep?.s("name").orEmpty()),
            "Fakulta:" to link("../kdojekdo/index.php?" + query("do" to "fakulta", "kod" to fak?.s("id")), fak?.s("name").orEmpty()),
            "Platnost:" to esc(p.s("validity").orEmpty()),
            "Semestr:" to esc(p.s("semester").orEmpty()),
            "E-Kredity:" to p.n("credits").toString()) + ranges + listOfNotNull(
            "Počet míst:" to esc(p.s("capacity") ?: "neomezen"),
            "Minimální obsazenost:" to esc(p.s("minimum") ?: "neomezen"),
            "Stav předmětu:" to esc(p.s("state") ?: "vyučován"),
            "Jazyk výuky:" to esc(p.s("language").orEmpty()),
            "Způsob výuky:" to esc(p.s("method").orEmpty()),
            p.strs("links").takeIf { it.isNotEmpty() }?.let { l -> "Další informace:" to l.joinToString(", ") { link(it, it) } },
            p.s("note")?.let { "Poznámka:" to esc(it) })
        val reverse = { k: String -> subjects().filter { c in it.strs(k) }.map { it.s("code")!! } }
        val table2 = listOf("Garant:" to people(p.objs("guarantors"), "detailuc"),
            "Třída:" to people(p.objs("studentClasses"), "trida"),
            "Klasifikace:" to people(p.objs("classification"), "klasifikace"),
            "Prerekvizity :" to requisites(p["prerequisites"] as? JsonArray),
            "Korekvizity :" to requisites(p["corequisites"] as? JsonArray),
            "Neslučitelnost :" to p.strs("incompatible").joinToString(", ", transform = ::subjectLink),
            "Je neslučitelnost pro:" to reverse("incompatible").joinToString(", ", transform = ::subjectLink),
            "Záměnnost :" to p.strs("interchangeable").joinToString(", ", transform = ::subjectLink),
            "Je záměnnost pro:" to reverse("interchangeable").joinToString(", ", transform = ::subjectLink))
        val texts = p.obj("texts").orEmpty().entries.joinToString("") { (k, v) ->
            listOf("cs" to "CZE", "en" to "ENG").mapNotNull { (lang, suffix) ->
                v.jsonObject.s(lang)?.let { "<div id=\"pamela_${k}_$suffix\"><div class=\"pamela_title\">${TEXT_TITLES[k] ?: k}</div>" +
                    it.split("\n\n").joinToString("") { para -> "<div>${esc(para)}</div>" } + "</div>" }
            }.joinToString("")
        }
        val stats = p.objs("statistics").joinToString("") { y ->
            listOf("winter" to "zimní", "summer" to "letní").withIndex().joinToString("") { (i, sem) ->
                val v = (y[sem.first] as? JsonArray)?.map { it.str() } ?: List(8) { "-" }
                "<tr class=\"row${i + 1}\">" + (if (i == 0) "<td rowspan=\"2\">${y.n("year")}/${(y.n("year") ?: 0) + 1}</td>" else "") +
                    "<td>${sem.second}</td>" + v.joinToString("") { "<td>${esc(it)}</td>" } + "</tr>"
            }
        }
        return title(esc("${p.s("name")} - $c")) + kvTable("tab2", table1) + kvTable("tab2", table2) + texts +
            block("Statistika", "<table class=\"tab1\"><tr class=\"head2\">" +
                (listOf("Akademický rok", "semestr") + STAT_COLUMNS).joinToString("") { "<td>${esc(it)}</td>" } + "</tr>$stats</table>")
    }

    /** Subject search: filters by faculty, name and code (substring or exact); pages of min(pocet, searchPageSize). */
    private fun search(r: Request): String {
        val exact = r.params["match"] == "exact"
        fun matches(value: String?, wanted: String?) = wanted.isNullOrEmpty() ||
            (if (exact) value.equals(wanted, true) else value.orEmpty().contains(wanted, true))
        val found = subjects().filter {
            (r.params["fac"].isNullOrEmpty() || it.s("faculty") == r.params["fac"]) &&
                matches(it.s("name"), r.params["nazev"]) && matches(it.s("code"), r.params["kod"])
        }.sortedBy { it.s("code") }
        val size = minOf(r.params["pocet"]?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE, sis.n("searchPageSize") ?: 20)
        val page = r.params["stev_page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pages = maxOf(1, (found.size + size - 1) / size)
        val rows = found.drop((page - 1) * size).take(size).map { p ->
            listOf(link("index.php?" + query("do" to "predmet", "kod" to p.s("code")), p.s("code")!!), esc(p.s("name").orEmpty()),
                esc(p.s("semester").orEmpty()), esc(p.strs("ranges").joinToString(" ") { "$it [HT]" }),
                esc(p.obj("department")?.s("id").orEmpty()), esc(faculty(p.s("faculty"))?.s("short").orEmpty()))
        }
        val next = if (page < pages) " " + link("index.php?" + r.params.filterKeys { it != "stev_page" && it != "id" && it != "tid" }
            .map { (k, v) -> "$k=${urlEncode(v)}" }.joinToString("&") + "&stev_page=${page + 1}", "další »", " class=\"link1\"") else ""
        return block("Výsledky hledání (${found.size})", dataTable("tab1",
            listOf("Kód", "Název", "Semestr", "Rozsah, examinace", "Katedra", "Fakulta"), rows) +
            "<div id=\"page_div\">Strana $page z $pages$next</div>")
    }

    // ---- code lists
    private fun codeList(r: Request, s: Session): String {
        if (r.params["KEY"] != s.key) return error("Neplatný klíč číselníků.")
        val lists = sis.objs("codeLists")
        if (r.params["akce"] != "cis_v_data_kf") return block("Číselníky", "<ul>" + lists.joinToString("") {
            "<li>" + link("index.php?" + query("KEY" to s.key, "akce" to "cis_v_data_kf", "id_ciselnik" to it.s("id")), it.s("name").orEmpty()) + "</li>"
        } + "</ul>")
        val list = lists.firstOrNull { it.s("id") == r.params["id_ciselnik"] } ?: return error("Číselník neexistuje.")
        val rows = (list["rows"] as? JsonArray).orEmpty().withIndex().joinToString("") { (i, row) ->
            "<tr class=\"row${i % 2 + 1}\">" + (row as JsonArray).joinToString("") { "<td>${esc(it.str())}</td>" } + "</tr>"
        }
        return block(esc(list.s("name").orEmpty()), "<table class=\"hp_table_ordered\"><tr class=\"row_head\">" +
            list.strs("columns").joinToString("") { "<th>${esc(it)}</th>" } + "</tr>$rows</table>")
    }
}
