/*
 * Talks to a Moodle site's web service API over HTTP through Jsoup to log in and to list courses,
 * assignment groups and assignment descriptions. login must run first: it trades the username and
 * password for a token, then fetches the user id, and stores both in mutable fields that later
 * calls read. Every web service call goes through callWsFunction, which adds the token and turns
 * Moodle error codes into exceptions. It then calls getJson, which rejects replies that are not
 * JSON. The ids built by getAssignments encode the course, the type and the course-module id, and
 * getAssignmentPosts parses them back.
 */
package soldafen

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.jsoup.Connection
import org.jsoup.Jsoup

class MoodleClient(baseUrl: String, val username: String, val password: String) : AssignmentServiceClient, AuthenticatedClient {
    /**
     * Null until login succeeds; while it is null, callWsFunction throws
     * NotAuthenticatedException.
     */
    var token: String? = null
    /**
     * Set at the end of login from the site info reply, and sent as the userid parameter by later
     * calls.
     */
    var userId: Long? = null
    /**
     * Normalised to end in a slash so that paths such as login/token.php can be appended directly;
     * a base ending in /moodle becomes /moodle/.
     */
    val baseUrl = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl

    /**
     * POSTs the credentials to token.php under the mobile app service. An invalidlogin code raises
     * AuthenticationFailureException, and any other reply without a token fails on the !!. The
     * token must be stored before the site info call, because callWsFunction needs it.
     */
    override fun login() {
        val response = Jsoup
            .connect("${this.baseUrl}login/token.php")
            .data(mapOf("service" to "moodle_mobile_app", "username" to username, "password" to password))
            .ignoreContentType(true)
            .method(Connection.Method.POST)
            .execute()
        // Only the media type before any parameters is compared, so "application/json;
        // charset=utf-8" passes.
        val contentType = response.contentType().split(";")[0]
        if (contentType != "application/json") throw Exception("Moodle login: not a JSON reply ($contentType)")
        val json = Json.parseToJsonElement(response.body())
        if (json.obj["errorcode"]?.pstr == "invalidlogin") throw AuthenticationFailureException()
        token = json.obj["token"]!!.pstr
        userId = callWsFunction("core_webservice_get_site_info").obj["userid"]!!.plong
    }

    override fun getCourses(): List<Course> {
        // Each enrolled course becomes a Course made from its full name and its numeric id turned
        // into a string.
        val json = callWsFunction("core_enrol_get_users_courses", mapOf("userid" to this.userId.toString()))
        return json.arr.map {
            val name = it.obj["fullname"]!!.pstr
            val id = it.obj["id"]!!.plong.toString()
            Course(name, id)
        }
    }

    /**
     * Builds groups from the course's sections. The assignments and quizzes of the course are
     * fetched once and keyed by course-module id, so each module in a section can be matched.
     * Modules of other kinds, or with no match, are dropped, and sections left empty are filtered
     * out. Each matched module costs one more call, for its grade.
     */
    override fun getAssignments(courseId: String): List<AssignmentGroup> {
        val contents = callWsFunction("core_course_get_contents", mapOf("courseid" to courseId))
        // Only the first course in the reply is read, since a single course id is sent.
        val assignmentsMap = callWsFunction("mod_assign_get_assignments", mapOf("courseids[0]" to courseId))
            .obj["courses"]!!
            .arr[0]
            .obj["assignments"]!!
            .arr
            .associate { Pair(it.obj["cmid"]!!.plong, it.obj) }
        val quizzesMap = callWsFunction("mod_quiz_get_quizzes_by_courses", mapOf("courseids[0]" to courseId))
            .obj["quizzes"]!!
            .arr
            .associate { Pair(it.obj["coursemodule"]!!.plong, it.obj) }
        return contents.arr.map {
            val name = it.obj["name"]!!.pstr
            val assignments = it.obj["modules"]!!.arr.mapNotNull {
                when (it.obj["modname"]!!.pstr) {
                    "assign" -> {
                        val a = assignmentsMap[it.obj["id"]!!.plong]
                        if (a != null) {
                            val submissionStatus = callWsFunction(
                                "mod_assign_get_submission_status",
                                mapOf("assignid" to a["id"]!!.pstr, "userid" to userId.toString())
                            )
                            Assignment(
                                name = it.obj["name"]!!.pstr,
                                id = "${courseId}/a_${it.obj["id"]!!.plong}",
                                deadlines = listOf(Deadline(timestampToLDT(a["duedate"]!!.plong), a["grade"]!!.pdouble)),
                                pointsGained = submissionStatus.obj["feedback"]?.obj?.get("grade")?.obj?.get("grade")?.pstr?.toDouble()
                            )
                        } else null
                    }
                    "quiz" -> {
                        val a = quizzesMap[it.obj["id"]!!.plong]
                        if (a != null) {
                            val userAttempts = callWsFunction(
                                "mod_quiz_get_user_attempts",
                                mapOf("quizid" to a["id"]!!.pstr, "userid" to userId.toString())
                            )
                            // The highest attempt number counts as the latest attempt; with no
                            // attempts, lastAttempt is null, and so are the points.
                            val lastAttempt = userAttempts.obj["attempts"]!!.arr.maxByOrNull { it.obj["attempt"]!!.plong }
                            // A sumgrades whose text is "null" also gives null points.
                            Assignment(
                                name = it.obj["name"]!!.pstr,
                                id = "${courseId}/q_${it.obj["id"]!!.plong}",
                                deadlines = listOf(Deadline(timestampToLDT(a["timeclose"]!!.plong), a["grade"]!!.pdouble)),
                                pointsGained = lastAttempt?.obj?.get("sumgrades")?.let { if (it.pstr != "null") it.pdouble else null }
                            )
                        } else null
                    }
                    else -> null
                }
            }
            AssignmentGroup(name, assignments)
        }.filter {
            // Get rid of empty assignment groups
            it.assignments.isNotEmpty()
        }
    }

    /**
     * Parses an id from getAssignments, so 12/q_345 gives course 12, type q and cmid 345, then
     * fetches that course's list again to find the module. An id with too few parts throws an
     * index error, an unknown type throws NotFoundException, and a cmid that is not in the list
     * fails on the !!.
     */
    override fun getAssignmentPosts(assignmentId: String): List<Post> {
        val split = assignmentId.split("/")
        val courseId = split[0]
        val typeAndCmid = split[1].split("_")
        val assignmentType = typeAndCmid[0]
        val cmid = typeAndCmid[1]
        when (assignmentType) {
            "a" -> {
                val a = callWsFunction("mod_assign_get_assignments", mapOf("courseids[0]" to courseId))
                    .obj["courses"]!!.arr[0].obj["assignments"]!!.arr
                    .find { it.obj["cmid"]!!.plong == cmid.toLong() }!!
                return listOf(
                    Post(
                        author = null,
                        postedOn = timestampToLDT(a.obj["timemodified"]!!.plong),
                        body = a.obj["intro"]!!.pstr
                    )
                )
            }
            "q" -> {
                val a = callWsFunction("mod_quiz_get_quizzes_by_courses", mapOf("courseids[0]" to courseId))
                    .obj["quizzes"]!!.arr
                    .find { it.obj["coursemodule"]!!.plong == cmid.toLong() }!!
                return listOf(
                    Post(
                        author = null,
                        postedOn = null,
                        body = a.obj["intro"]!!.pstr
                    )
                )
            }
            else -> throw NotFoundException()
        }
    }

    /**
     * Reads Unix seconds in the JVM's default zone, so 0 gives 1970-01-01T00:00 only where that
     * zone is UTC.
     */
    fun timestampToLDT(timestamp: Long): LocalDateTime = Instant.ofEpochSecond(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime()

    /**
     * Caller params are merged after the fixed ones, so a repeated key would replace them. Error
     * replies are objects with an errorcode: invalidtoken raises NotAuthenticatedException, and
     * any other code raises a generic exception. Array replies are returned unchecked.
     */
    fun callWsFunction(funcName: String, params: Map<String, String> = mapOf()): JsonElement {
        val token = this.token ?: throw NotAuthenticatedException()
        val realParams = mapOf(
            "wstoken" to token,
            "moodlewsrestformat" to "json",
            "wsfunction" to funcName
        ) + params
        val json = getJson("webservice/rest/server.php", realParams)
        if (json is JsonObject) {
            val errorCode = json.obj["errorcode"]?.pstr
            if (errorCode != null)
                if (errorCode == "invalidtoken") throw NotAuthenticatedException()
                else throw Exception("Moodle WS error: $errorCode")
        }
        return json
    }

    /**
     * Uses Jsoup's default GET, so params go into the query string. ignoreContentType stops Jsoup
     * rejecting the JSON body, whose type is then checked here.
     */
    fun getJson(path: String, params: Map<String, String> = mapOf()): JsonElement {
        val response = Jsoup
            .connect("${this.baseUrl}$path")
            .data(params)
            .ignoreContentType(true)
            .execute()
        val contentType = response.contentType().split(";")[0]
        if (contentType != "application/json") throw Exception("Moodle: not a JSON reply ($contentType)")
        return Json.parseToJsonElement(response.body())
    }
}
