// Stand-in for the app's central API server: HTTPS on localhost:48443 with a self-signed certificate this JVM trusts.
package com.galvira.auroraboard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object ApiServer {
    const val PORT = 48443
    /** The running server's reset, kept where every class loader of this JVM (e.g. each Robolectric sandbox) finds it. */
    private const val KEY = "com.galvira.auroraboard.stubs.ApiServer.reset"
    private const val PASS = "stand-in"
    val dir = File(System.getProperty("api.stub.dir") ?: "stubs/server")
    private lateinit var api: Api

    private val routes: List<Pair<String, Api.(Req, List<String>) -> Res>> = listOf(
        "POST /v1/users" to { r, _ -> signUp(r) },
        "POST /v1/logins" to { r, _ -> signIn(r) },
        "DELETE /v1/logins/*" to { r, p -> signOut(r, p[0]) },
        "POST /v1/sync" to { r, _ -> sync(r) },
        "PUT /v1/climbs/*" to { r, p -> saveClimb(r, p[0]) },
        "PUT /v1/climbs/*/is_listed" to { r, p -> listClimb(r, p[0]) },
        "GET /v1/climbs/*/info" to { r, p -> climbInfo(r, p[0]) },
        "PUT /v1/climbs/*/circuits" to { r, p -> saveClimbCircuits(r, p[0]) },
        "PUT /v1/ascents/*" to { r, p -> saveAscent(r, p[0]) },
        "DELETE /v1/ascents/*" to { r, p -> delistAscent(r, p[0]) },
        "PUT /v1/circuits/*" to { r, p -> saveCircuit(r, p[0]) },
        "DELETE /v1/circuits/*" to { r, p -> delistCircuit(r, p[0]) },
        "GET /v1/circuits/*" to { r, p -> readCircuit(r, p[0]) },
        "PUT /v1/circuits/*/climbs" to { r, p -> saveCircuitClimbs(r, p[0]) },
        "POST /v1/tags" to { r, _ -> saveTag(r) },
        "POST /v1/climb_reports" to { r, _ -> reportClimb(r) },
        "POST /v1/exhibits" to { r, _ -> saveExhibit(r) },
        "GET /exhibits" to { r, _ -> readExhibits(r) },
        "GET /v2/users/*" to { r, p -> readProfile(r, p[0].toInt()) },
        "POST /v2/users/*/profile" to { r, p -> saveProfile(r, p[0].toInt()) },
        "GET /v2/users/*/ascents" to { r, p -> userAscents(r, p[0].toInt()) },
        "GET /v2/users/*/*" to { r, p -> follows(r, p[0].toInt(), p[1]) },
        "POST /v2/follows" to { r, _ -> saveFollow(r) },
        "GET /v2/notifications" to { r, _ -> notifications(r) },
        "GET /explore" to { r, _ -> explore(r) },
    )

    /**
     * Starts the server once per JVM and makes HTTPS clients of this JVM trust it; later calls return at once. TLS comes from the
     * JVM's first provider (Conscrypt under Robolectric, whose presence breaks the JDK's own TLS classes).
     */
    fun start(): ApiServer = synchronized(System.getProperties()) {
        if (System.getProperties()[KEY] == null) {
            load()
            val keys = certificate()
            val tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("api", keys.getCertificate("api")) })
            }
            val km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
            val client = SSLContext.getInstance("TLS").apply { init(null, tm.trustManagers, null) }
            SSLContext.setDefault(client)
            HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0)
            server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(km.keyManagers, null, null) })
            server.createContext("/") { handle(it) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
            // The dispatcher thread takes its daemon flag from the thread that starts it.
            Thread { server.start() }.apply { isDaemon = true; start(); join() }
            System.getProperties()[KEY] = Runnable { load() }
            System.getProperties()["$KEY.rows"] = java.util.function.Function<String, String> { t -> synchronized(this) { api.table(t) } }
        }
        this
    }

    /** Puts the stored data back to the catalogue file's contents and ends every session. */
    fun reset() = (System.getProperties()[KEY] as Runnable).run()

    /** A copy of the rows the server holds in [table], so a test can check what it received. */
    @Suppress("UNCHECKED_CAST")
    fun rows(table: String): List<JSONObject> = JSONArray((System.getProperties()["$KEY.rows"] as java.util.function.Function<String, String>).apply(table)).objs()

    private fun load() = synchronized(this) { api = Api(JSONObject(File(dir, "catalogue.json").readText()), File(dir, "img")) }

    private fun certificate(): KeyStore {
        val tmp = Files.createTempDirectory("api-stub").toFile()
        val store = File(tmp, "api.p12")
        try {
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", store.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
            return KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASS.toCharArray()) } }
        } finally {
            tmp.deleteRecursively()
        }
    }

    private fun match(pattern: String, method: String, path: String): List<String>? {
        val (m, p) = pattern.split(" ")
        val want = p.trim('/').split("/"); val got = path.trim('/').split("/")
        if (m != method || want.size != got.size) return null
        return want.indices.mapNotNull { i -> if (want[i] == "*") got[i] else if (want[i] == got[i]) null else return null }
    }

    private fun handle(ex: HttpExchange) {
        val res = try {
            val h = ex.requestHeaders
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            val cookie = h.getFirst("Cookie")?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("token=") }?.removePrefix("token=")
            val r = Req(ex.requestMethod, ex.requestURI.path, query, h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(), cookie,
                h.getFirst("Content-Type").orEmpty(), ex.requestBody.readBytes())
            synchronized(this) {
                if (r.method == "GET" && r.path.startsWith("/img/")) api.image(r.path.removePrefix("/img/"))
                else routes.firstNotNullOfOrNull { (pattern, f) -> match(pattern, r.method, r.path)?.let { api.f(r, it) } } ?: throw Http(404)
            }
        } catch (e: Http) {
            ok(e.json, e.code)
        } catch (e: JSONException) {
            ok(JSONObject().put("errors", JSONObject().put("request", JSONArray().put(JSONObject().put("message", "Malformed request: ${e.message}")))), 422)
        } catch (e: Exception) {
            e.printStackTrace()
            ok(JSONObject().put("error", e.toString()), 500)
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.code, res.body.size.toLong())
        ex.responseBody.use { it.write(res.body) }
    }
}
