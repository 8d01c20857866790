// Stand-in servers: this file starts them. The university's CAS sign-in (idp.cuni.cz), SIS
// (is.cuni.cz), ReCodex (recodex.mff.cuni.cz), Postal Owl (kam.mff.cuni.cz) and a Moodle site
// cannot be reached from here, so one HTTPS server on this machine answers for all of them, chosen
// by the request's Host header, with content computed from one JSON data file. The JVM that runs
// the app is pointed at it with -Djdk.net.hosts.file=<stubs.dir>/hosts, a file written here at start
// that maps those names to this server's loopback address, and a trust store holding the
// self-signed certificate that keytool makes here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val STORE_PASSWORD = "changeit"
val HOSTS = listOf("is.cuni.cz", "idp.cuni.cz", "recodex.mff.cuni.cz", "kam.mff.cuni.cz", "localhost")

/** The whole data file, read once at start. */
lateinit var data: JsonObject

/** Whether the data file's "users" list has this username with this password. */
fun credentialsOk(username: String, password: String): Boolean =
    data["users"]!!.jsonArray.any {
        it.jsonObject["username"]!!.jsonPrimitive.content == username &&
            it.jsonObject["password"]!!.jsonPrimitive.content == password
    }

/** One request: its path, query and form parameters (UTF-8) and cookies. */
class Request(val exchange: HttpExchange) {
    val path: String = exchange.requestURI.path
    val host: String = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(":")
    val query: Map<String, String> = parseParams(exchange.requestURI.rawQuery)
    val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val form: Map<String, String> =
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true)
            parseParams(body) else emptyMap()
    /** Query and form parameters together, the form's winning. */
    val params: Map<String, String> = query + form
    val cookies: Map<String, String> = (exchange.requestHeaders["Cookie"] ?: emptyList())
        .flatMap { it.split(";") }
        .filter { "=" in it }
        .associate { it.substringBefore("=").trim() to it.substringAfter("=").trim() }
    /** This server's own address for the request's host, such as "https://is.cuni.cz". */
    val origin: String = (if (exchange is com.sun.net.httpserver.HttpsExchange) "https://" else "http://") +
        (exchange.requestHeaders.getFirst("Host") ?: "localhost")

    fun respond(status: Int, body: String, contentType: String = "text/html; charset=utf-8",
                charset: Charset = Charsets.UTF_8, cookies: Map<String, String> = emptyMap()) {
        val bytes = body.toByteArray(charset)
        exchange.responseHeaders.set("Content-Type", contentType)
        cookies.forEach { (k, v) -> exchange.responseHeaders.add("Set-Cookie", "$k=$v; Path=/") }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    fun html(body: String, cookies: Map<String, String> = emptyMap()) = respond(200, body, cookies = cookies)

    fun json(body: String, status: Int = 200) = respond(status, body, "application/json; charset=utf-8")

    /** A 302 to location (absolute, or a path on this host). */
    fun redirect(location: String, cookies: Map<String, String> = emptyMap()) {
        exchange.responseHeaders.set("Location", location)
        respond(302, "", cookies = cookies)
    }

    fun notFound() = respond(404, "<html><body>Not found: $path</body></html>")
}

fun parseParams(raw: String?): Map<String, String> =
    (raw ?: "").split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

/** HTML-escapes text put into a page. */
fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun handle(request: Request) {
    when (request.host) {
        "idp.cuni.cz" -> Cas.handle(request)
        "is.cuni.cz" -> Sis.handle(request)
        "recodex.mff.cuni.cz" -> Recodex.handle(request)
        "kam.mff.cuni.cz" -> PostalOwl.handle(request)
        // The user types Moodle's address, so any other name of this machine is the Moodle site.
        else -> Moodle.handle(request)
    }
}

/** Makes keystore.p12 (the server's key) and truststore.p12 (its certificate) in dir unless there. */
fun ensureKeystores(dir: File) {
    val keystore = File(dir, "keystore.p12")
    val truststore = File(dir, "truststore.p12")
    if (keystore.exists() && truststore.exists()) return
    dir.mkdirs()
    keystore.delete(); truststore.delete()
    val cert = File(dir, "stubs.cer")
    val san = "SAN=" + (HOSTS.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
    fun keytool(vararg args: String) {
        val p = ProcessBuilder(listOf("keytool") + args).inheritIO().start()
        check(p.waitFor() == 0) { "keytool ${args.toList()} failed" }
    }
    keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=stubs", "-ext", san, "-storetype", "PKCS12", "-keystore", keystore.path,
        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
    keytool("-exportcert", "-rfc", "-alias", "stubs", "-keystore", keystore.path, "-storepass", STORE_PASSWORD,
        "-file", cert.path)
    keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", cert.path, "-storetype", "PKCS12",
        "-keystore", truststore.path, "-storepass", STORE_PASSWORD)
}

/**
 * Arguments: the data file (default stubs/data/sample.json). System properties: stubs.dir (where
 * the key and trust stores and the hosts file go, default target/stubs), stubs.address (the
 * loopback address to listen on, 127.0.0.1), stubs.httpsPort (443), stubs.httpPort (8080, plain
 * HTTP, for a Moodle address typed with http://).
 */
fun main(args: Array<String>) {
    data = Json.parseToJsonElement(File(args.getOrElse(0) { "stubs/data/sample.json" }).readText()).jsonObject
    val dir = File(System.getProperty("stubs.dir", "target/stubs"))
    ensureKeystores(dir)
    val address = System.getProperty("stubs.address", "127.0.0.1")
    File(dir, "hosts").writeText(HOSTS.joinToString("") { "$address $it\n" })
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream(File(dir, "keystore.p12")).use { keyStore.load(it, STORE_PASSWORD.toCharArray()) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keyStore, STORE_PASSWORD.toCharArray())
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.keyManagers, null, null)

    val https = HttpsServer.create(InetSocketAddress(address, System.getProperty("stubs.httpsPort", "443").toInt()), 50)
    https.httpsConfigurator = HttpsConfigurator(ssl)
    val http = HttpServer.create(InetSocketAddress(address, System.getProperty("stubs.httpPort", "8080").toInt()), 50)
    for (server in listOf(https, http)) {
        server.createContext("/") { exchange ->
            try {
                handle(Request(exchange))
            } catch (e: Exception) {
                e.printStackTrace()
                try { Request(exchange).respond(500, "<html><body>${esc(e.toString())}</body></html>") } catch (_: Exception) {}
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newFixedThreadPool(8)
        server.start()
    }
    println("stubs ready")
    System.out.flush()
}
