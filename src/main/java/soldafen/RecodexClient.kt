/*
 * Reads courses, assignments and assignment texts from the ReCodex REST API, using Jsoup for both
 * the HTML login form and the JSON calls. login submits the CAS login form, exchanges the token
 * from the redirect for a bearer access token and a user id, and keeps both on the instance. Every
 * later call goes through getJson, which sends that bearer token and reads the JSON reply, whose
 * "payload" field the other methods use. login must run first: getAssignments needs userId to find
 * the user's stats and throws without it.
 */
package soldafen

import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import soldafen.sis.splitGetParams
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection

/**
 * Client for UK ReCodex.
 */
class RecodexClient(val auth: Authentication) : AssignmentServiceClient, AuthenticatedClient {
    sealed class Authentication {
        data class Cas(val username: String, val password: String) : Authentication()
    }

    val baseUrl = "https://recodex.mff.cuni.cz/api/v1/"
    /**
     * Set by login; while null, getJson sends an empty bearer value.
     */
    var token: String? = null
    var userId: String? = null

    override fun login() {
        if (auth is Authentication.Cas) {
            // Fetching the login page first yields the form's hidden fields and session cookies,
            // which the POST below must send back.
            val loginWithParams = Jsoup.connect("https://idp.cuni.cz/cas/login?service=https%3A%2F%2Frecodex.mff.cuni.cz%2Fcas-auth-ext%2F&renew=true").execute()
            val loginForm = loginWithParams.parse()
            // Writing the credentials into the inputs' value attributes lets the field collection
            // below send them together with the hidden fields.
            loginForm.select("#username").attr("value", auth.username)
            loginForm.select("#password").attr("value", auth.password)
            val loginAction = loginForm.select("#fm1").attr("action")
            val loginData = loginForm.select("#fm1 input").map {
                HttpConnection.KeyVal.create(it.attr("name"), it.`val`())
            }
            // The form action may be relative, so it is resolved against the URL the login page
            // ended on after redirects.
            val loginSubmit = Jsoup.connect(loginWithParams.url().toURI().resolve(loginAction).toString())
                .cookies(loginWithParams.cookies())
                .data(loginData)
                .method(Connection.Method.POST)
                .execute()
            // A successful login redirects back to the ReCodex API host; ending on any other host
            // counts as failed credentials.
            val loginRedirectHost = loginSubmit.url().host
            if (loginRedirectHost != URI(baseUrl).host)
                throw AuthenticationFailureException()
            // The redirect URL carries the token as a query parameter; if it is missing, !!
            // throws.
            val token = splitGetParams(loginSubmit.url().query)["token"]!!
            val data = buildJsonObject {
                put("token", token)
            }
            // Passing data makes getJson send a POST; the returned accessToken becomes the bearer
            // token for later calls.
            val payload = getJson("login/cas-uk", data = data).jsonObject["payload"]!!.jsonObject
            this.token = payload["accessToken"]!!.jsonPrimitive.content
            userId = payload["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        }
    }

    fun getJson(
        path: String, params: Map<String, String> = emptyMap(),
        data: JsonElement? = null
    ): JsonElement {
        // ignoreHttpErrors stops Jsoup from throwing on error statuses, so the checks below can
        // map status codes themselves.
        val conn = Jsoup.connect(baseUrl + path)
            .data(params)
            .header("Authorization", "Bearer ${token ?: ""}")
            .ignoreContentType(true)
            .ignoreHttpErrors(true)
        // Without a body the request stays a GET, with params sent as the query string.
        val res = (if (data != null) {
            conn.header("Content-Type", "application/json")
                .requestBody(data.toString())
                .method(Connection.Method.POST)
        } else conn).execute()
        if (res.statusCode() == 403)
            throw NotAuthenticatedException()
        if (res.statusCode() != 200)
            throw Exception("Unexpected HTTP return code! ${res.statusMessage()}; Body:\n${res.body()}")
        return Json.parseToJsonElement(res.body())
    }

    // Picks the first Czech text, or the first text when there is no Czech one.
    fun getCzechOrOtherText(json: JsonElement): JsonObject {
        // maxByOrNull on a Boolean key ranks true above false and keeps the first of equal keys,
        // so locales [en, cs, cs] pick the first cs and [en, de] pick en; an empty array gives
        // null, and the next line then throws.
        val r = json.jsonArray.maxByOrNull { it.jsonObject["locale"]!!.jsonPrimitive.content == "cs" }
        return r!!.jsonObject
    }

    override fun getCourses(): List<Course> {
        val groups = getJson("groups").jsonObject["payload"]!!.jsonArray
        return groups.map {
            val name = getCzechOrOtherText(it.jsonObject["localizedTexts"]!!)["name"]!!.jsonPrimitive.content
            val id = it.jsonObject["id"]!!.jsonPrimitive.content
            Course(name, id)
        }
    }

    override fun getAssignments(courseId: String): List<AssignmentGroup> {
        val assignments = getJson("groups/$courseId/assignments")
        // Stats for the whole group are fetched and then filtered locally to the entry whose
        // userId matches the logged-in user; if none matches, !! throws.
        val rawStats = getJson("groups/$courseId/students/stats").jsonObject["payload"]!!.jsonArray.map {
            it.jsonObject
        }
        val stats = rawStats.firstOrNull { it["userId"]!!.jsonPrimitive.content == userId }!!
        val statsAsg = stats["assignments"]!!.jsonArray.map { it.jsonObject }
        val courseAssignments = assignments.jsonObject["payload"]!!.jsonArray.map {
            val am = it.jsonObject
            val id = am["id"]!!.jsonPrimitive.content
            val name = getCzechOrOtherText(am["localizedTexts"]!!)["name"]!!.jsonPrimitive.content
            // Deadlines are epoch seconds read as UTC, so 0 becomes 1970-01-01T00:00.
            val firstDeadline = Deadline(
                LocalDateTime.ofEpochSecond(am["firstDeadline"]!!.jsonPrimitive.long, 0, ZoneOffset.UTC),
                am["maxPointsBeforeFirstDeadline"]!!.jsonPrimitive.double
            )
            // The second-deadline fields are read only when a second deadline is allowed, so they
            // may be absent otherwise.
            val secondDeadline = if (am["allowSecondDeadline"]!!.jsonPrimitive.boolean) {
                Deadline(
                    LocalDateTime.ofEpochSecond(am["secondDeadline"]!!.jsonPrimitive.long, 0, ZoneOffset.UTC),
                    am["maxPointsBeforeSecondDeadline"]!!.jsonPrimitive.double
                )
            } else
                null
            val deadlines = listOfNotNull(firstDeadline, secondDeadline)
            val ourStats = statsAsg.firstOrNull { it["id"]!!.jsonPrimitive.content == id }!!
            // A null or non-numeric gained value counts as 0.0 points.
            val points = ourStats["points"]!!.jsonObject["gained"]!!.jsonPrimitive.doubleOrNull ?: 0.0
            Assignment(
                name,
                id,
                deadlines,
                points
            )
        }
        // All assignments are returned in a single group with a null name.
        return listOf(AssignmentGroup(null, courseAssignments))
    }


    override fun getAssignmentPosts(assignmentId: String): List<Post> {
        val asg = getJson("exercise-assignments/$assignmentId").jsonObject["payload"]!!.jsonObject
        val content = getCzechOrOtherText(asg["localizedTexts"]!!)["text"]!!.jsonPrimitive.content
        // The whole localized assignment text is returned as one post.
        val post = Post(null, null, content)
        return listOf(post)
    }
}
