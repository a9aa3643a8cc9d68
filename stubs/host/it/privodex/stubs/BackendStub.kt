// Stand-in for the servers the app talks to, which can't be had here: the app-config backend
// (appinfo), the biometric token API (gettoken, checktoken) and the push-subscribe service
// (subscribe). One HTTP server on 127.0.0.1; the hosts that the app's urls name are routed to it
// inside this JVM, every other host is left alone.
package it.privodex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.Properties
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object BackendStub {
    val HOSTS = setOf("www.app-backend.example", "www.betbrand.example", "cloud.apps2push.it", "www.sportsbook.example")

    /** What appinfo answers from; see stubs/backend.properties. */
    val settings = Properties()
    /** The push recipients, one per registration. */
    val recipients = LinkedHashMap<String, JSONObject>()
    /** Set by a test until the next start: every answer's body is then this, as from a broken gateway. */
    var brokenBody: String? = null
    private val issuedTokens = HashSet<String>()
    private var server: HttpServer? = null
    private var port = 0
    private var routed = false

    /** Starts the server if it isn't running, with the settings read anew from the file. */
    fun start(settingsFile: File = File(System.getProperty("stub.settings", "stubs/backend.properties"))) {
        settings.clear()
        brokenBody = null
        settingsFile.reader().use { settings.load(it) }
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/") { exchange -> synchronized(this@BackendStub) { answer(exchange) } }
                start()
            }
            port = server!!.address.port
        }
        if (!routed) {
            route()
            routed = true
        }
    }

    /** Takes the server down: the app's requests fail until the next start. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Installed once per JVM: URL takes a single factory. */
    private fun route() {
        val elsewhere = URL("https://localhost/") // keeps the JVM's own https handler
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in HOSTS) URL("http", "127.0.0.1", port, u.file).openConnection()
                    else URL(elsewhere, u.toExternalForm()).openConnection()
            }
        }
    }

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, body) = when (exchange.requestURI.path.trimEnd('/').substringAfterLast('/')) {
            "appinfo" -> appInfo(query)
            "gettoken" -> getToken(query["sessionToken"])
            "checktoken" -> checkToken(query["token"])
            "subscribe" -> subscribe(exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.reader().readText())
            else -> 404 to JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "not found")))
        }
        val bytes = (brokenBody ?: body.toString()).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun appInfo(query: Map<String, String>): Pair<Int, JSONObject> {
        val missing = listOf("os", "version", "name").filter { query[it].isNullOrEmpty() }
        if (missing.isNotEmpty()) {
            return 400 to JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "Parametri mancanti: " + missing.joinToString())))
        }
        val version = query.getValue("version")
        val flag = { key: String -> settings.getProperty(key, "false").toBoolean() }
        return 200 to JSONObject()
            .put("url_external_open", JSONArray(settings.getProperty("url.external.open", "").split(',').filter { it.isNotBlank() }))
            .put("version", JSONObject()
                .put("updateAvailable", compareVersions(version, settings.getProperty("latest.version", version)) < 0)
                .put("mandatory", compareVersions(version, settings.getProperty("minimum.version", version)) < 0)
                .put("url", settings.getProperty("update.url", "")))
            .put("maintenance", JSONObject()
                .put("serviceAvailable", !flag("maintenance"))
                .put("maintenanceMessage", settings.getProperty("maintenance.message", "")))
            .put("info", JSONObject()
                .put("infoAvailable", flag("info"))
                .put("infoMessage", settings.getProperty("info.message", "")))
            .put("properties", JSONObject().put("url", settings.getProperty("site.url")))
            .put("timestamp", System.currentTimeMillis().toString())
            .put("cleanSessionOnClose", flag("clean.session.on.close"))
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { (x.getOrNull(it) ?: 0).compareTo(y.getOrNull(it) ?: 0) }.firstOrNull { it != 0 } ?: 0
    }

    private fun getToken(sessionToken: String?): Pair<Int, JSONObject> {
        if (sessionToken.isNullOrEmpty()) {
            return 200 to JSONObject().put("codiceEsito", 1).put("descrizioneEsito", "sessionToken mancante").put("data", JSONObject.NULL)
        }
        val token = UUID.randomUUID().toString()
        issuedTokens.add(token)
        return 200 to JSONObject().put("codiceEsito", 0).put("descrizioneEsito", "OK").put("data", token)
    }

    private fun checkToken(token: String?): Pair<Int, JSONObject> {
        if (token !in issuedTokens) {
            return 200 to JSONObject().put("codiceEsito", 1).put("descrizioneEsito", "Token non valido").put("data", JSONObject.NULL)
        }
        val session = UUID.randomUUID().toString()
        return 200 to JSONObject().put("codiceEsito", 0).put("descrizioneEsito", "OK").put("data", session).put("sessionToken", session)
    }

    private fun subscribe(authorization: String?, body: String): Pair<Int, JSONObject> {
        if (authorization == null || !authorization.startsWith("Api-key ")) {
            return 401 to JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "Api-key mancante")))
        }
        val request = JSONObject(body)
        val registration = request.getString("registration")
        val now = System.currentTimeMillis().toString()
        val recipient = recipients[registration]
            ?: JSONObject().put("_id", UUID.randomUUID().toString()).put("createdAt", now).put("__v", -1)
        recipient.put("active", true).put("consumer", authorization.removePrefix("Api-key "))
            .put("channel", request.optString("channel")).put("connector", request.optString("connector"))
            .put("registration", registration).put("user", request.opt("user") ?: JSONObject.NULL)
            .put("updatedAt", now).put("__v", recipient.getInt("__v") + 1)
        recipients[registration] = recipient
        return 200 to recipient
    }
}
