// Stand-in for Charles University's CAS sign-in (idp.cuni.cz/cas/login): the login form that
// RecodexClient and PostalOwlClient fill (#fm1 with #username, #password and hidden fields), checked
// against the data file's "users"; a good login redirects to the calling service with a ticket that
// the service checks once through Cas.validate, a bad one shows the form again.
package stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Cas {
    /** Execution values of forms handed out; each may be posted once. */
    private val executions = ConcurrentHashMap.newKeySet<String>()
    /** Issued service tickets: ticket to (service URL, username). */
    private val tickets = ConcurrentHashMap<String, Pair<String, String>>()

    fun newId(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")

    /** The username the ticket was issued to for this service URL, or null. A ticket works once. */
    fun validate(ticket: String?, service: String): String? =
        tickets.remove(ticket ?: "")?.takeIf { it.first == service }?.second

    /** The user's full name from the data file's "users". */
    fun name(username: String): String = data["users"]!!.jsonArray.map { it.jsonObject }
        .first { it["username"]!!.jsonPrimitive.content == username }["name"]!!.jsonPrimitive.content

    fun handle(request: Request) {
        if (request.path != "/cas/login") return request.notFound()
        val service = request.query["service"]
        if (request.exchange.requestMethod == "POST") {
            val f = request.form
            val username = f["username"] ?: ""
            if (!executions.remove(f["execution"] ?: "") || f["_eventId"] != "submit" ||
                !credentialsOk(username, f["password"] ?: ""))
                return form(request, service, "Invalid credentials.")
            if (service == null) return request.html("<html><body><p>Logged in as ${esc(username)}.</p></body></html>")
            val ticket = newId("ST-")
            tickets[ticket] = service to username
            return request.redirect(service + (if ('?' in service) "&" else "?") + "ticket=" + ticket)
        }
        form(request, service, null)
    }

    private fun form(request: Request, service: String?, error: String?) {
        val execution = newId("e1s")
        executions += execution
        val action = "login" + (service?.let { "?service=" + urlEncode(it) } ?: "")
        request.html("""<!DOCTYPE html><html><head><title>Login - CAS</title></head><body>
<h1>Central Authentication Service</h1>${error?.let { "<p class=\"errors\">${esc(it)}</p>" } ?: ""}
<form id="fm1" method="post" action="${esc(action)}">
<label for="username">Username</label> <input id="username" name="username" type="text" value="">
<label for="password">Password</label> <input id="password" name="password" type="password" value="">
<input type="hidden" name="execution" value="$execution"><input type="hidden" name="_eventId" value="submit">
<button type="submit" name="submitBtn">Log in</button>
</form></body></html>""")
    }
}
