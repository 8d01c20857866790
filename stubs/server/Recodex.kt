// Stand-in for ReCodex (recodex.mff.cuni.cz), as RecodexClient uses it: the cas-auth-ext hop that
// turns a CAS ticket into a one-time `token` in its address, and the JSON API under /api/v1/
// (login/cas-uk, groups, groups/ID/assignments, groups/ID/students/stats, exercise-assignments/ID),
// computed from the data file's "recodex" section for the user of the Bearer access token. An
// unknown access token gets 403. POST /stubs/expire on this host forgets every access token.
package stubs

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.*

object Recodex {
    /** One-time tokens from cas-auth-ext, to the username. */
    private val casTokens = ConcurrentHashMap<String, String>()
    /** Access tokens from login/cas-uk, to the username. */
    private val accessTokens = ConcurrentHashMap<String, String>()

    private fun JsonElement.s(key: String) = jsonObject[key]!!.jsonPrimitive.content
    private val groups get() = data["recodex"]!!.jsonObject["groups"]!!.jsonArray.map { it.jsonObject }
    private fun userId(username: String) =
        data["recodex"]!!.jsonObject["users"]!!.jsonArray.first { it.s("username") == username }.s("id")

    fun handle(request: Request) {
        val path = request.path
        when {
            // The stub matches /stubs/expire for any request method, but it clears only the access
            // tokens. One-time tokens from cas-auth-ext that have not been exchanged yet still
            // work. The real ReCodex has no such path.
            path == "/stubs/expire" -> { accessTokens.clear(); request.html("expired") }
            path == "/cas-auth-ext/" -> casAuthExt(request)
            path.startsWith("/api/v1/") -> api(request, path.removePrefix("/api/v1/").trim('/').split("/"))
            else -> request.notFound()
        }
    }

    private fun casAuthExt(request: Request) {
        val ticket = request.query["ticket"]
            ?: return request.html("<html><body><p>Signed in to ReCodex.</p></body></html>")
        val username = Cas.validate(ticket, request.origin + "/cas-auth-ext/")
            ?: return request.respond(403, "<html><body><p>Invalid CAS ticket.</p></body></html>")
        val token = Cas.newId("cas")
        casTokens[token] = username
        request.redirect(request.origin + "/cas-auth-ext/?token=" + token)
    }

    private fun reply(request: Request, payload: JsonElement) =
        request.json(buildJsonObject { put("success", true); put("code", 200); put("payload", payload) }.toString())

    private fun error(request: Request, code: Int, message: String) = request.json(buildJsonObject {
        put("success", false); put("code", code); putJsonObject("error") { put("message", message) }
    }.toString(), code)

    private fun epoch(at: String) = LocalDateTime.parse(at).toEpochSecond(ZoneOffset.UTC)

    private fun api(request: Request, route: List<String>) {
        if (route == listOf("login", "cas-uk") && request.exchange.requestMethod == "POST") {
            val token = Json.parseToJsonElement(request.body).jsonObject["token"]?.jsonPrimitive?.content ?: ""
            val username = casTokens.remove(token) ?: return error(request, 400, "Invalid CAS token")
            val accessToken = Cas.newId("")
            accessTokens[accessToken] = username
            return reply(request, buildJsonObject {
                put("accessToken", accessToken)
                // The login reply's user object carries only id and fullName. ReCodex's real login
                // response includes a much fuller user record, for example name parts, avatar and
                // private data.
                putJsonObject("user") { put("id", userId(username)); put("fullName", Cas.name(username)) }
            })
        }
        val auth = request.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val username = accessTokens[auth] ?: return error(request, 403, "Forbidden")
        val mine = groups.filter { g -> g["students"]!!.jsonArray.any { it.jsonPrimitive.content == username } }
        val group = route.getOrNull(1)?.let { id -> mine.firstOrNull { it.s("id") == id } }
        val asgs = group?.get("assignments")?.jsonArray
        when {
            route == listOf("groups") -> reply(request, JsonArray(mine.map { g ->
                buildJsonObject { put("id", g["id"]!!); put("localizedTexts", g["localizedTexts"]!!) }
            }))
            asgs != null && route.size == 3 && route[2] == "assignments" -> reply(request, JsonArray(asgs.map { a ->
                val d = a.jsonObject["deadlines"]!!.jsonArray
                buildJsonObject {
                    // Each assignment here has only ids, texts and deadline fields. ReCodex's
                    // exercise-assignment objects carry many more properties, such as limits,
                    // runtime environments and visibility flags.
                    put("id", a.s("id")); put("groupId", group.s("id")); put("localizedTexts", a.jsonObject["localizedTexts"]!!)
                    put("firstDeadline", epoch(d[0].s("at"))); put("maxPointsBeforeFirstDeadline", d[0].s("points").toDouble())
                    put("allowSecondDeadline", d.size > 1)
                    put("secondDeadline", if (d.size > 1) epoch(d[1].s("at")) else 0)
                    put("maxPointsBeforeSecondDeadline", if (d.size > 1) d[1].s("points").toDouble() else 0.0)
                }
            }))
            asgs != null && route.drop(2) == listOf("students", "stats") -> reply(request, JsonArray(
                group["students"]!!.jsonArray.map { it.jsonPrimitive.content }.map { student ->
                    buildJsonObject {
                        put("userId", userId(student)); put("groupId", group.s("id"))
                        putJsonArray("assignments") {
                            asgs.forEach { a ->
                                addJsonObject {
                                    put("id", a.s("id"))
                                    putJsonObject("points") {
                                        put("total", a.jsonObject["deadlines"]!!.jsonArray[0].s("points").toDouble())
                                        put("gained", a.jsonObject["points"]?.jsonObject?.get(student) ?: JsonNull)
                                    }
                                }
                            }
                        }
                    }
                }))
            route.size == 2 && route[0] == "exercise-assignments" -> {
                val a = mine.flatMap { it["assignments"]!!.jsonArray }.firstOrNull { it.s("id") == route[1] }
                    ?: return error(request, 404, "Not found")
                reply(request, buildJsonObject { put("id", a.s("id")); put("localizedTexts", a.jsonObject["localizedTexts"]!!) })
            }
            else -> error(request, 404, "Not found")
        }
    }
}
