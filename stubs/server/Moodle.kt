// Stand-in for a Moodle site (any host name other than the university's, https or plain http, under
// any path prefix, since the user types its address), as MoodleClient uses it: login/token.php
// (errorcode "invalidlogin" for bad credentials) and the REST web service
// webservice/rest/server.php with the functions MoodleClient calls, from the data file's "moodle"
// section for the user of the wstoken. An unknown wstoken gets errorcode "invalidtoken".
// Timestamps are the data's local date-times in this JVM's time zone, as the client reads them.
// POST /stubs/expire on a Moodle host forgets every token.
package stubs

import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.*

object Moodle {
    /** Tokens from login/token.php to the username. */
    private val tokens = ConcurrentHashMap<String, String>()

    private fun JsonElement.s(key: String) = jsonObject[key]?.jsonPrimitive?.contentOrNull
    private fun JsonElement.list(key: String) = jsonObject[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    private fun time(iso: String?) = iso?.let { LocalDateTime.parse(it).atZone(ZoneId.systemDefault()).toEpochSecond() } ?: 0
    private fun error(code: String, message: String, exception: String = "moodle_exception") =
        buildJsonObject { put("exception", exception); put("errorcode", code); put("message", message) }

    fun handle(request: Request) {
        val path = request.path
        when {
            // The stub matches /stubs/expire for any request method and forgets every token it has
            // issued. A real Moodle site has no such path.
            path == "/stubs/expire" -> { tokens.clear(); request.html("expired") }
            path.endsWith("/login/token.php") -> login(request)
            path.endsWith("/webservice/rest/server.php") -> request.json(ws(request.params).toString())
            else -> request.notFound()
        }
    }

    private fun userId(username: String) =
        data["moodle"]!!.list("users").firstOrNull { it.s("username") == username }?.s("id")

    private fun login(request: Request) {
        val p = request.params
        val username = p["username"] ?: ""
        if (!credentialsOk(username, p["password"] ?: "") || userId(username) == null)
            return request.json(buildJsonObject {
                put("error", "Invalid login, please try again"); put("errorcode", "invalidlogin")
            }.toString())
        if (p["service"] != "moodle_mobile_app")
            return request.json(buildJsonObject {
                put("error", "Web service is not available"); put("errorcode", "servicenotavailable")
            }.toString())
        val token = Cas.newId("")
        tokens[token] = username
        request.json(buildJsonObject { put("token", token); put("privatetoken", JsonNull) }.toString())
    }

    private fun ws(p: Map<String, String>): JsonElement {
        val user = p["wstoken"]?.let { tokens[it] } ?: return error("invalidtoken", "Invalid token - token not found")
        val uid = userId(user)!!
        val courses = data["moodle"]!!.list("courses").filter { c -> c["students"]!!.jsonArray.any { it.jsonPrimitive.content == user } }
        fun course(id: String?) = courses.firstOrNull { it.s("id") == id }
        fun modules(course: JsonObject, modname: String) =
            course.list("sections").flatMap { it.list("modules") }.filter { it.s("modname") == modname }
        fun module(modname: String, instance: String?) =
            courses.flatMap { c -> modules(c, modname).map { c to it } }.firstOrNull { it.second.s("instance") == instance }
        val noPermission = error("nopermissions", "Sorry, but you do not currently have permissions to do that", "required_capability_exception")
        return when (p["wsfunction"]) {
            "core_webservice_get_site_info" -> buildJsonObject {
                // Only these four fields are returned. Moodle's core_webservice_get_site_info also
                // reports fields such as siteurl, release, version and the list of available
                // functions, which this stub leaves out.
                put("sitename", data["moodle"]!!.s("sitename")); put("username", user); put("fullname", Cas.name(user))
                put("userid", uid.toLong())
            }
            "core_enrol_get_users_courses" -> if (p["userid"] != uid) noPermission else JsonArray(courses.map { c ->
                buildJsonObject { put("id", c.s("id")!!.toLong()); put("shortname", c.s("shortname")); put("fullname", c.s("name")) }
            })
            "core_course_get_contents" -> course(p["courseid"])?.let { c ->
                JsonArray(c.list("sections").mapIndexed { i, section ->
                    buildJsonObject {
                        // Section ids here are made up from the course id times 100 plus the
                        // section's index, so course 7, section 2 gives 702. Moodle returns each
                        // section's own database record id instead.
                        put("id", c.s("id")!!.toLong() * 100 + i); put("name", section.s("name")); put("section", i)
                        put("modules", JsonArray(section.list("modules").map { m ->
                            buildJsonObject {
                                put("id", m.s("id")!!.toLong()); put("name", m.s("name"))
                                put("instance", m.s("instance")?.toLong()); put("modname", m.s("modname"))
                            }
                        }))
                    }
                })
            } ?: error("invalidrecord", "Can't find data record in database table course.", "dml_missing_record_exception")
            "mod_assign_get_assignments" -> buildJsonObject {
                // Only courseids[0] is read, so a request listing several courses gets at most the
                // first one back. Moodle accepts and answers the whole courseids array.
                put("courses", JsonArray(listOfNotNull(course(p["courseids[0]"])).map { c ->
                    buildJsonObject {
                        put("id", c.s("id")!!.toLong()); put("fullname", c.s("name"))
                        put("assignments", JsonArray(modules(c, "assign").map { m ->
                            buildJsonObject {
                                put("id", m.s("instance")!!.toLong()); put("cmid", m.s("id")!!.toLong()); put("course", c.s("id")!!.toLong())
                                put("name", m.s("name")); put("intro", m.s("intro") ?: ""); put("duedate", time(m.s("due")))
                                put("grade", m.s("grade")!!.toDouble()); put("timemodified", time(m.s("modified")))
                            }
                        }))
                    }
                }))
                putJsonArray("warnings") {}
            }
            "mod_quiz_get_quizzes_by_courses" -> buildJsonObject {
                // As with assignments, only the first entry of courseids is honoured here, unlike
                // Moodle, which returns quizzes for every listed course.
                put("quizzes", JsonArray(listOfNotNull(course(p["courseids[0]"])).flatMap { c -> modules(c, "quiz").map { m ->
                    buildJsonObject {
                        put("id", m.s("instance")!!.toLong()); put("coursemodule", m.s("id")!!.toLong()); put("course", c.s("id")!!.toLong())
                        put("name", m.s("name")); put("intro", m.s("intro") ?: ""); put("timeclose", time(m.s("close")))
                        // Both grade and sumgrades are filled from the same "grade" value. In
                        // Moodle, sumgrades is the total of the quiz's question marks and can
                        // differ from the quiz's maximum grade.
                        put("grade", m.s("grade")!!.toDouble()); put("sumgrades", m.s("grade")!!.toDouble())
                    }
                } }))
                putJsonArray("warnings") {}
            }
            "mod_assign_get_submission_status" -> {
                val m = module("assign", p["assignid"])?.second ?: return error("invalidrecord", "Can't find data record in database table assign.")
                if (p["userid"] != uid) return noPermission
                val grade = m["points"]?.jsonObject?.get(user)?.jsonPrimitive?.doubleOrNull
                buildJsonObject {
                    putJsonObject("lastattempt") { put("gradingstatus", if (grade != null) "graded" else "notgraded") }
                    if (grade != null) putJsonObject("feedback") {
                        putJsonObject("grade") { put("grade", String.format(Locale.ROOT, "%.5f", grade)) }
                    }
                    putJsonArray("warnings") {}
                }
            }
            "mod_quiz_get_user_attempts" -> {
                val m = module("quiz", p["quizid"])?.second ?: return error("invalidrecord", "Can't find data record in database table quiz.")
                if (p["userid"] != uid) return noPermission
                buildJsonObject {
                    put("attempts", JsonArray((m["attempts"]?.jsonObject?.get(user)?.jsonArray ?: JsonArray(emptyList())).mapIndexed { i, sum ->
                        buildJsonObject {
                            put("quiz", m.s("instance")!!.toLong()); put("userid", uid.toLong()); put("attempt", i + 1)
                            // A null sum gives "inprogress" and any other value gives "finished".
                            // Moodle can also report attempts as "overdue" or "abandoned", and
                            // this stub never produces those states.
                            put("state", if (sum is JsonNull) "inprogress" else "finished"); put("sumgrades", sum)
                        }
                    }))
                    putJsonArray("warnings") {}
                }
            }
            else -> error("invalidparameter", "Invalid parameter value detected", "invalid_parameter_exception")
        }
    }
}
