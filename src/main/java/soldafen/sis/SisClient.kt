/*
 * Logs into the student information web portal and fetches its pages within the resulting session.
 * login fills cookies, idParam and tidParam, and getPageRaw and getPage attach all three to each
 * request, so login must run before pages are fetched. Anonymous login only gathers cookies and
 * leaves both parameters unset.
 */
package soldafen.sis

import java.net.URI

import soldafen.AuthenticatedClient
import soldafen.AuthenticationFailureException
import soldafen.NotAuthenticatedException

import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.helper.HttpConnection
import org.jsoup.nodes.Document

class SisClient(val auth: Authentication) : AuthenticatedClient {
    val baseUrl = "https://is.cuni.cz/studium/"

    /**
     * Replaced on each login, first with the login page's cookies and then with those of the final
     * verification response.
     */
    var cookies: Map<String, String> = HashMap()
    /**
     * Taken from the query of the URL reached after a CAS login and sent with every page request
     * while non-null.
     */
    var idParam: String? = null
    var tidParam: String? = null

    override fun login() {
        when (auth) {
            is Authentication.Cas -> {
                // Blank credentials fail before any network request is made.
                if (auth.username.isBlank() || auth.password.isBlank()) {
                    throw AuthenticationFailureException()
                }

                val response = Jsoup.connect(baseUrl + "login.php").execute()

                cookies = response.cookies()

                // The login form carries hidden id, tstmp and accode fields that verif.php must
                // receive back.
                val form = response.parse()

                var verif = Jsoup.connect(baseUrl + "verif.php")
                    .cookies(cookies)
                    .data("login", auth.username)
                    .data("heslo", auth.password)
                    .data("id", form.selectFirst("input[name=id]").`val`())
                    .data("tstmp", form.selectFirst("input[name=tstmp]").`val`())
                    .data("accode", form.selectFirst("input[name=accode]").`val`())
                    .data("sso_autologin", "1")
                    .data("all", "Přihlásit se")
                    .method(Connection.Method.POST)
                    .execute()

                // Ending on another host means that page holds form #fm1, whose inputs are
                // reposted to its action URL.
                if (verif.url().host != URI(baseUrl).host) {
                    // we have to go through the redirect to the actual SIS
                    val redirectForm = verif.parse()
                    verif = Jsoup.connect(redirectForm.selectFirst("#fm1").attr("action"))
                        .data(redirectForm.select("#fm1 input").map {
                            HttpConnection.KeyVal.create(
                                it.attr("name"),
                                it.`val`()
                            )
                        })
                        .method(Connection.Method.POST)
                        .execute()
                }

                val url = verif.url()
                // fall back to old SIS if needed
                val responseUrl = if (Regex(".*/v4/(cs|en)/.*").matches(url.path)) {
                    Jsoup.connect("https:" + verif.parse().selectFirst(".-sis3 a").attr("href")).cookies(verif.cookies())
                        .execute().url()
                } else {
                    url
                }

                val params = splitGetParams(responseUrl.query)

                // A final URL without id counts as failed login, while tid may be absent.
                val id = params["id"] ?: throw AuthenticationFailureException()
                cookies = verif.cookies()
                idParam = id
                tidParam = params["tid"]
            }
            is Authentication.Anonymous -> {
                cookies = Jsoup.connect(baseUrl + "index.php")
                    .execute()
                    .cookies()
            }
        }


    }

    fun getPageRaw(path: String, params: Map<String, String> = emptyMap(), nonHtml: Boolean = false): Connection.Response {
        // Copying leaves the caller's map unchanged, and the session id and tid then override any
        // passed in.
        val allParams = HashMap(params)
        idParam?.let { allParams["id"] = it }
        tidParam?.let { allParams["tid"] = it }
        val response = Jsoup.connect(baseUrl + path).timeout(60000000).data(allParams).cookies(cookies).ignoreContentType(nonHtml).execute()
        // Being redirected to login.php means the session was not accepted.
        if (response.url().path.endsWith("/login.php")) {
            throw NotAuthenticatedException()
        }
        return response
    }

    fun getPage(path: String, params: Map<String, String> = emptyMap()): Document {
        val document = getPageRaw(path, params).parse()
        // Only CAS sessions get this page check; anonymous pages are returned as they are.
        if (auth is Authentication.Cas && !isAuthenticated(document)) {
            throw NotAuthenticatedException()
        }
        return document
    }

    sealed class Authentication {
        object Anonymous : Authentication()
        data class Cas(val username: String, val password: String) : Authentication()
    }
}
