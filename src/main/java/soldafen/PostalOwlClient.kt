/*
 * Scrapes a course site by HTML requests after a CAS form login. login stores the session cookies,
 * which getPage sends on each later request, so login must succeed before any list is fetched.
 * Courses, assignment groups and posts are each read from a page by CSS selectors, and their ids
 * are cut out of link paths by regex.
 */
package soldafen

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import org.jsoup.nodes.Document

class PostalOwlClient(val username: String, val password: String) : AssignmentServiceClient, AuthenticatedClient {
    val baseUrl = "https://kam.mff.cuni.cz/owl/"
    /**
     * Empty until login succeeds; requests sent before that carry no session.
     */
    var cookies: Map<String, String> = mapOf()

    override fun login() {
        val loginResponse = Jsoup.connect("${baseUrl}login/cas").execute()
        val loginPage = loginResponse.parse()
        val loginForm = loginPage.selectFirst("#fm1")
        val loginAction = loginForm.attr("action")

        // Writing the credentials into the parsed page makes the map below read them together with
        // the form's hidden inputs.
        loginPage.select("#username").attr("value", username);
        loginPage.select("#password").attr("value", password);

        val form = loginPage.select("#fm1 input").map { element -> HttpConnection.KeyVal.create(element.attr("name"), element.`val`()) }

        // The form action may be relative, so it is resolved against the final URL of the login
        // page.
        val response = Jsoup.connect(loginResponse.url().toURI().resolve(loginAction).toString()).data(form).method(Connection.Method.POST).execute()

        // A successful login is recognised only by the redirect ending exactly at baseUrl; any
        // other final URL counts as failure.
        if (response.url().toString() != baseUrl) {
            throw AuthenticationFailureException()
        }

        cookies = response.cookies()
    }

    fun getPage(path: String): Document {
        val page = Jsoup.connect("${baseUrl}${path}").cookies(cookies).execute()
        // A redirect to the login path means the session is missing or expired.
        if (page.url().path == "/owl/login/") {
            throw NotAuthenticatedException()
        }

        return page.parse()
    }

    override fun getCourses(): List<Course> {
        return getPage("")
            .select("a")
            .filter { element -> element.attr("href").startsWith("/owl/c/") }
            .map{ Course(it.text(), Regex("""/c/(.*)/""").find(it.attr("href"))!!.groupValues[1]) }
    }

    /**
     * Drops everything from the first "(" and parses the rest as "yyyy-MM-dd HH:mm"; other text
     * throws.
     */
    fun parseDateTime(str: String): LocalDateTime {
        return LocalDateTime.parse(str.split("(")[0].trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }

    override fun getAssignments(courseId: String): List<AssignmentGroup> {
        return getPage("/c/${courseId}/")
            .select("h3")
            .map { AssignmentGroup(it.text(), it.nextElementSibling().select("tr.told,tr.tnew").map {
                val children = it.children()
                // Cells are name with link, deadline, points and deadline weight; a blank deadline
                // cell gives an empty list, and non-numeric points give null.
                Assignment(children[0].text(), Regex(""".*/c/(.*)/""").find(children[0].selectFirst("a").attr("href"))!!.groupValues[1], listOfNotNull(
                    children[1].text().takeUnless { it.isBlank() }?.let { str -> Deadline(parseDateTime(str), children[3].text().toDouble()) }
                ), children[2].text().toDoubleOrNull()
                )
            })}
    }

    override fun getAssignmentPosts(assignmentId: String): List<Post> {
        return getPage("/c/${assignmentId}/")
            .select(".post")
            .map{ post -> Post(post.selectFirst(".phdr").text().split(" — ")[0], parseDateTime(post.selectFirst(".phdr").text().split(" — ")[1].replace("modified ", "")), (post.selectFirst(".pbody pre")?.text()?.let { it + (post.selectFirst(".points")?.text()?.let{ "\n\n" + it } ?: "") } ?: post.selectFirst(".points")?.text() ?: "")
            )}
    }
}
