// Stand-in for Postal Owl (kam.mff.cuni.cz/owl/), as PostalOwlClient uses it: login/cas through CAS,
// ending on /owl/ with a session cookie; the home page's course links (/owl/c/COURSE/), a course
// page with an h3 per assignment group followed by its table (tr.told/tr.tnew rows: name link,
// deadline, points, max points), and an assignment page (/owl/c/COURSE/TASK/) with the user's .post
// entries (.phdr "author — date", .pbody pre, .points). From the data file's "postalOwl" section.
// Without a valid session pages redirect to /owl/login/. POST /stubs/expire on this host forgets
// every session.
package stubs

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.*

object PostalOwl {
    /** Session cookie values to the username. */
    private val sessions = ConcurrentHashMap<String, String>()
    private const val COOKIE = "owl_session"
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    private fun JsonElement.s(key: String) = jsonObject[key]?.jsonPrimitive?.contentOrNull
    private fun JsonElement.list(key: String) = jsonObject[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    private fun date(iso: String) = LocalDateTime.parse(iso).format(format)

    fun handle(request: Request) {
        // Merged slashes, as web servers do: the client asks for /owl//c/COURSE/.
        val path = request.path.replace(Regex("/+"), "/")
        // The stub matches /stubs/expire for any request method and clears every session, so later
        // page requests redirect to /owl/login/. The real Postal Owl has no such path.
        if (path == "/stubs/expire") { sessions.clear(); return request.html("expired") }
        if (path == "/owl/login/cas") return casLogin(request)
        if (path == "/owl/login/") return request.html(page("Login", "<p><a href=\"/owl/login/cas\">Log in via CAS</a></p>"))
        val user = request.cookies[COOKIE]?.let { sessions[it] } ?: return request.redirect(request.origin + "/owl/login/")
        val parts = path.removePrefix("/owl").split("/").filter { it.isNotEmpty() }
        val course = if (parts.size in 2..3 && parts[0] == "c") data["postalOwl"]!!.list("courses")
            .firstOrNull { c -> c.s("id") == parts[1] && c["students"]!!.jsonArray.any { it.jsonPrimitive.content == user } }
            else null
        when {
            parts.isEmpty() && path.startsWith("/owl/") -> home(request, user)
            course != null && parts.size == 2 -> coursePage(request, user, course)
            course != null -> course.list("groups").flatMap { it.list("assignments") }.firstOrNull { it.s("id") == parts[2] }
                ?.let { taskPage(request, user, course, it) } ?: request.notFound()
            else -> request.notFound()
        }
    }

    private fun casLogin(request: Request) {
        val service = request.origin + "/owl/login/cas"
        val ticket = request.query["ticket"]
            ?: return request.redirect(request.origin.replace(request.host, "idp.cuni.cz") + "/cas/login?service=" + urlEncode(service))
        val user = Cas.validate(ticket, service) ?: return request.redirect(request.origin + "/owl/login/")
        val session = Cas.newId("")
        sessions[session] = user
        request.redirect(request.origin + "/owl/", mapOf(COOKIE to session))
    }

    private fun page(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)} - Postal Owl</title></head><body>" +
            "<h1>The Postal Owl</h1><h2>${esc(title)}</h2>\n$body\n</body></html>"

    private fun home(request: Request, user: String) {
        val links = data["postalOwl"]!!.list("courses")
            .filter { c -> c["students"]!!.jsonArray.any { it.jsonPrimitive.content == user } }
            .joinToString("\n") { "<li><a href=\"/owl/c/${esc(it.s("id")!!)}/\">${esc(it.s("name")!!)}</a></li>" }
        request.html(page("Courses", "<p>Logged in as ${esc(Cas.name(user))}</p><ul>\n$links\n</ul>"))
    }

    private fun coursePage(request: Request, user: String, course: JsonObject) {
        val now = LocalDateTime.now()
        val body = course.list("groups").joinToString("\n") { group ->
            val rows = group.list("assignments").joinToString("\n") { a ->
                val deadline = a.s("deadline")?.let { LocalDateTime.parse(it) }
                val left = deadline?.let { Duration.between(now, it) }
                val due = when {
                    deadline == null || left == null -> ""
                    left.isNegative -> "${deadline.format(format)} (expired)"
                    left.toDays() > 0 -> "${deadline.format(format)} (in ${left.toDays()} days)"
                    else -> "${deadline.format(format)} (in ${left.toHours()} hours)"
                }
                val points = a.jsonObject["points"]?.jsonObject?.get(user)?.jsonPrimitive?.content ?: "–"
                val href = "/owl/c/${esc(course.s("id")!!)}/${esc(a.s("id")!!)}/"
                "<tr class=\"${if (left?.isNegative == true) "told" else "tnew"}\"><td><a href=\"$href\">${esc(a.s("name")!!)}</a></td>" +
                    "<td>$due</td><td>$points</td><td>${a.s("maxPoints")}</td></tr>"
            }
            "<h3>${esc(group.s("name")!!)}</h3>\n<table class=\"tasks\">\n" +
                "<tr><th>Task</th><th>Deadline</th><th>Points</th><th>Max</th></tr>\n$rows\n</table>"
        }
        request.html(page(course.s("name")!!, body))
    }

    private fun taskPage(request: Request, user: String, course: JsonObject, task: JsonObject) {
        val posts = task.list("posts").filter { (it.s("user") ?: user) == user }.joinToString("\n") { p ->
            "<div class=\"post\"><div class=\"phdr\">${esc(p.s("author")!!)} — ${if (p.s("modified") == "true") "modified " else ""}" +
                "${date(p.s("date")!!)}</div>" +
                (p.s("text")?.let { "<div class=\"pbody\"><pre>${esc(it)}</pre></div>" } ?: "") +
                (p.s("points")?.let { "<div class=\"points\">Points: $it</div>" } ?: "") + "</div>"
        }
        request.html(page("${course.s("name")}: ${task.s("name")}", posts))
    }
}
