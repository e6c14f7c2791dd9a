// Stand-in for the maker's backend server, which can't be had: a small HTTP server on this
// machine that serves the endpoints the SDK and the app call (see Handlers.kt and Store.kt).
// Start: `main` below (port from -Dseldaro.backend.port or SELDARO_BACKEND_PORT, default 8787);
// in a test: `val port = BackendServer.start(port = 0)` … `BackendServer.stop()`.
// Not served: the realtime websocket (`/ws/connect`); `/ws/mesh` is refused (see AppHandlers.kt).
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** One request as the handlers see it; [userId] is set when the bearer token is a live one. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val userId: String?,
    val appId: String,
    val token: String?,
) {
    fun user(): String = userId ?: fail(401, "unauthorized", "Sign in first: no valid bearer token")
}

object BackendServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val idempotent = HashMap<String, Resp>()

    /** The bound port, for the URLs the stand-in hands out (checkout pages). */
    @Volatile var port: Int = 0
        private set

    /** Starts on 127.0.0.1:[port] (0 = any free port) with an empty store; returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        synchronized(Db) { Db.clear(); idempotent.clear(); Handlers.reset() }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s; pool = p
        this.port = s.address.port
        return this.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    /** The last one-time code issued to an email address or `dialCode+mobile` (also printed to stdout). */
    fun lastOtp(to: String): String? = synchronized(Db) { Handlers.otps[to]?.code }

    /** Marks a user or business as paid on [tier]; until then the billing stand-in answers unpaid. */
    fun setPaid(id: String, tier: String = "PRO") = synchronized(Db) { Handlers.paid[id] = tier }

    /** Ends an access token early, as if it had expired. */
    fun expireToken(token: String) = synchronized(Db) { Handlers.tokens[token]?.let { it.expiresAt = 0L } }

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private fun handle(ex: HttpExchange) {
        try {
            // "//api/x" (the SDK's joined URLs) parses as authority "api": put it back into the path.
            val uri = ex.requestURI
            val raw = (if (uri.scheme == null && uri.rawAuthority != null) "/" + uri.rawAuthority else "") + uri.rawPath.orEmpty()
            val path = URLDecoder.decode("/" + raw.replace("+", "%2B"), "UTF-8").replace(Regex("/+"), "/").trimEnd('/').ifEmpty { "/" }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val method = ex.requestMethod.uppercase()
            // A stream handler reads the raw request body itself.
            Handlers.streamFor(method, path)?.let { stream -> stream(ex); return }
            val text = ex.requestBody.readBytes().decodeToString()
            val body = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
            val key = ex.requestHeaders.getFirst("Idempotency-Key")?.let { "$method $path $it" }
            val resp = synchronized(Db) {
                if (key != null) idempotent[key]?.let { return@synchronized it }
                val userId = token?.let { Handlers.userForToken(it, path) }
                val call = Call(method, path, query, body, userId, ex.requestHeaders.getFirst("X-App-ID").orEmpty(), token)
                val r = try { Handlers.route(call) } catch (e: HttpError) { error(e) }
                if (key != null && method == "POST" && r.code in 200..299) idempotent[key] = r
                r
            }
            send(ex, resp)
        } catch (e: HttpError) {
            send(ex, error(e))
        } catch (e: Exception) {
            send(ex, error(HttpError(500, "internal_error", e.toString())))
        } finally {
            ex.close()
        }
    }

    private fun error(e: HttpError) = json(e.code, j("status" to "ERROR", "code" to e.errorCode, "message" to e.message))

    fun send(ex: HttpExchange, r: Resp) {
        val bytes = r.body.toByteArray()
        ex.responseHeaders.set("Content-Type", "${r.type}; charset=utf-8")
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

fun main() {
    val port = (System.getProperty("seldaro.backend.port") ?: System.getenv("SELDARO_BACKEND_PORT") ?: "8787").toInt()
    val bound = BackendServer.start(port)
    println("Seldaro backend stand-in listening on http://127.0.0.1:$bound")
    Thread.currentThread().join()
}
