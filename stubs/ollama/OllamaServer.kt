// Stand-in for an Ollama server (the local LLM daemon, which can't be run here): a small HTTP server on
// 127.0.0.1 that serves the parts of Ollama's HTTP API the app calls (OllamaProvider, OllamaInstallation,
// OllamaEmbeddingProvider, OllamaRegistrySource), with every answer computed from the request:
// - GET /api/tags, /api/ps, /api/version; POST /api/show: the models it holds (one small chat model to start
//   with). It keeps every model it holds loaded, so /api/ps lists the same models as /api/tags.
// - POST /api/chat (NDJSON stream, or one object when "stream" is false) and /api/generate: the reply quotes the
//   last user message (the prompt). When tools are offered and that message names one of them followed by a
//   JSON object, the reply is a tool_calls entry for that tool with those arguments; after a "tool" message,
//   the reply quotes the tool's result.
// - POST /api/pull (status lines, then "success"; the model is then held), DELETE /api/delete.
// - POST /api/embed: per input text, token counts hashed into a fixed-size vector, L2-normalised, so texts
//   that share words come out close.
// Start: `main` below (port from -Dseldaro.ollama.port, default 11434); in a test:
// `val port = OllamaServer.start(port = 0)` … `OllamaServer.stop()`. Point the app at it with the
// `ollama_base_url` credential (http://127.0.0.1:PORT).
package stubs.ollama

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object OllamaServer {
    /** The chat model a fresh stand-in holds. */
    const val FIRST_MODEL = "qwen2.5:0.5b"
    /** Length of every embedding vector (the size nomic-embed-text gives). */
    const val EMBED_DIMS = 768

    private class Model(val name: String, val size: Long, val digest: String, val modifiedAt: String)

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val models = LinkedHashMap<String, Model>()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Starts on 127.0.0.1:[port] (0 = any free port) holding only [FIRST_MODEL]; returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        synchronized(models) { models.clear(); hold(FIRST_MODEL) }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "ollama-stand-in").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s; pool = p
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    private fun handle(ex: HttpExchange) {
        val body = runCatching {
            json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as? JsonObject
        }.getOrNull() ?: JsonObject(emptyMap())
        try {
            when (ex.requestMethod.uppercase() + " " + ex.requestURI.path.trimEnd('/')) {
                "GET /api/tags", "GET /api/ps" -> send(ex, 200, buildJsonObject { put("models", listing()) })
                "GET /api/version" -> send(ex, 200, buildJsonObject { put("version", "0.0.0-stand-in") })
                "POST /api/show" -> send(ex, 200, show(held(body)))
                "POST /api/chat" -> chat(ex, body)
                "POST /api/generate" -> generate(ex, body)
                "POST /api/pull" -> pull(ex, body)
                "DELETE /api/delete" -> {
                    val name = normalize(nameOf(body))
                    val removed = synchronized(models) { models.remove(name) }
                    if (removed == null) send(ex, 404, error("model '$name' not found")) else send(ex, 200, null)
                }
                "POST /api/embed" -> embed(ex, body)
                else -> send(ex, 404, error("not found"))
            }
        } catch (e: NotHeld) {
            send(ex, 404, error("model \"${e.name}\" not found, try pulling it first"))
        }
    }

    // ---- models ----------------------------------------------------------------

    private class NotHeld(val name: String) : Exception()

    private fun nameOf(body: JsonObject) =
        (body["model"] ?: body["name"])?.jsonPrimitive?.contentOrNull.orEmpty().trim()

    /** `llama3.2` and `llama3.2:latest` name the same model. */
    private fun normalize(name: String) = if (':' in name) name else "$name:latest"

    private fun held(body: JsonObject): Model {
        val name = normalize(nameOf(body))
        return synchronized(models) { models[name] } ?: throw NotHeld(nameOf(body))
    }

    private fun hold(name: String) {
        synchronized(models) { models[name] = Model(name, sizeOf(name), "sha256:" + sha256(name), Instant.now().toString()) }
    }

    /** A size that follows the tag's parameter count ("0.5b" → 0.3 GB), else one taken from the name's digest. */
    private fun sizeOf(name: String): Long {
        val billions = Regex("(\\d+(?:\\.\\d+)?)b$").find(name.substringAfter(':'))?.groupValues?.get(1)?.toDouble()
        return billions?.let { (it * 6e8).toLong() } ?: (100_000_000L + sha256(name).take(6).toLong(16) * 100)
    }

    private fun isEmbedding(name: String) = "embed" in name

    private fun listing() = buildJsonArray {
        synchronized(models) { models.values.toList() }.forEach { m ->
            add(buildJsonObject {
                put("name", m.name); put("model", m.name); put("modified_at", m.modifiedAt)
                put("size", m.size); put("digest", m.digest)
                put("details", details(m))
            })
        }
    }

    private fun family(m: Model) = m.name.substringBefore(':').substringAfterLast('/').takeWhile { it.isLetter() }

    private fun details(m: Model) = buildJsonObject {
        put("format", "gguf"); put("family", family(m))
        put("parameter_size", m.name.substringAfter(':').uppercase()); put("quantization_level", "Q4_K_M")
    }

    private fun show(m: Model) = buildJsonObject {
        put("modelfile", "FROM ${m.name}")
        put("details", details(m))
        put("model_info", buildJsonObject {
            put("general.architecture", family(m))
            put("${family(m)}.context_length", if (isEmbedding(m.name)) 2048 else 32768)
        })
        put("capabilities", buildJsonArray {
            if (isEmbedding(m.name)) add(JsonPrimitive("embedding"))
            else { add(JsonPrimitive("completion")); add(JsonPrimitive("tools")) }
        })
        put("modified_at", m.modifiedAt)
    }

    private val REFERENCE = Regex("[a-zA-Z0-9][a-zA-Z0-9._-]*(/[a-zA-Z0-9][a-zA-Z0-9._-]*)?(:[a-zA-Z0-9._-]+)?")

    private fun pull(ex: HttpExchange, body: JsonObject) {
        val name = nameOf(body)
        if (!REFERENCE.matches(name)) return send(ex, 400, error("invalid model name"))
        val full = normalize(name)
        val digest = "sha256:" + sha256(full)
        val total = sizeOf(full)
        val lines = buildList {
            add(status("pulling manifest"))
            listOf(0L, total / 2, total).forEach { done ->
                add(buildJsonObject { put("status", "pulling ${digest.substring(7, 19)}"); put("digest", digest); put("total", total); put("completed", done) })
            }
            add(status("verifying sha256 digest"))
            add(status("writing manifest"))
            add(status("success"))
        }
        if (body["stream"]?.jsonPrimitive?.booleanOrNull == false) {
            hold(full)
            return send(ex, 200, status("success"))
        }
        stream(ex, lines) { hold(full) }
    }

    private fun status(s: String) = buildJsonObject { put("status", s) }

    // ---- chat and generate ----------------------------------------------------

    /** What the model answers to [messages] with [tools] offered: a text, or a tool call. */
    private fun reply(messages: List<JsonObject>, tools: List<String>): Pair<String, JsonObject?> {
        val last = messages.lastOrNull()
        fun text(m: JsonObject?) = m?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()
        if (last?.get("role")?.jsonPrimitive?.contentOrNull == "tool") return "The tool returned: ${text(last)}" to null
        val said = text(messages.lastOrNull { it["role"]?.jsonPrimitive?.contentOrNull == "user" })
        val call = tools.mapNotNull { name -> toolCall(said, name)?.let { name to it } }.minByOrNull { it.second.first }
        if (call != null) return "" to buildJsonObject {
            put("function", buildJsonObject { put("name", call.first); put("arguments", call.second.second) })
        }
        return "You said: $said" to null
    }

    /** Where [text] names [tool] followed by a JSON object: the name's index and the object. */
    private fun toolCall(text: String, tool: String): Pair<Int, JsonObject>? {
        Regex("(?<![\\w.])" + Regex.escape(tool) + "\\s*\\{").findAll(text).forEach { match ->
            val open = match.range.last
            var depth = 0
            var inString = false
            var i = open
            while (i < text.length) {
                val c = text[i]
                if (inString) { if (c == '\\') i++ else if (c == '"') inString = false }
                else if (c == '"') inString = true
                else if (c == '{') depth++
                else if (c == '}' && --depth == 0) {
                    val obj = runCatching { json.parseToJsonElement(text.substring(open, i + 1)).jsonObject }.getOrNull()
                    if (obj != null) return match.range.first to obj
                    break
                }
                i++
            }
        }
        return null
    }

    private fun chat(ex: HttpExchange, body: JsonObject) {
        val model = held(body)
        val messages = body["messages"]?.jsonArray?.map { it.jsonObject }.orEmpty()
        val tools = body["tools"]?.jsonArray?.mapNotNull {
            it.jsonObject["function"]?.jsonObject?.get("name")?.jsonPrimitive?.contentOrNull
        }.orEmpty()
        val (text, call) = reply(messages, tools)
        val prompt = messages.sumOf { tokens(it["content"]?.jsonPrimitive?.contentOrNull.orEmpty()).size }
        fun frame(content: String, done: Boolean, calls: JsonObject? = null) = buildJsonObject {
            put("model", model.name); put("created_at", Instant.now().toString())
            put("message", buildJsonObject {
                put("role", "assistant"); put("content", content)
                if (calls != null) put("tool_calls", JsonArray(listOf(calls)))
            })
            put("done", done)
            if (done) { put("done_reason", "stop"); put("prompt_eval_count", prompt); put("eval_count", tokens(text).size) }
        }
        if (body["stream"]?.jsonPrimitive?.booleanOrNull == false) return send(ex, 200, frame(text, true, call))
        val pieces = if (call != null) listOf(frame("", false, call)) else pieces(text).map { frame(it, false) }
        stream(ex, pieces + frame("", true))
    }

    private fun generate(ex: HttpExchange, body: JsonObject) {
        val model = held(body)
        val text = "You said: " + body["prompt"]?.jsonPrimitive?.contentOrNull.orEmpty()
        fun frame(content: String, done: Boolean) = buildJsonObject {
            put("model", model.name); put("created_at", Instant.now().toString())
            put("response", content); put("done", done)
            if (done) put("done_reason", "stop")
        }
        if (body["stream"]?.jsonPrimitive?.booleanOrNull == false) return send(ex, 200, frame(text, true))
        stream(ex, pieces(text).map { frame(it, false) } + frame("", true))
    }

    /** [text] cut after each run of spaces, the way a model streams tokens. */
    private fun pieces(text: String) = Regex("\\S*\\s*").findAll(text).map { it.value }.filter { it.isNotEmpty() }.toList()

    // ---- embeddings -------------------------------------------------------------

    private fun tokens(text: String) = Regex("[a-z0-9]+").findAll(text.lowercase()).map { it.value }.toList()

    private fun embed(ex: HttpExchange, body: JsonObject) {
        val model = held(body)
        val inputs = when (val input = body["input"]) {
            is JsonArray -> input.map { it.jsonPrimitive.content }
            is JsonPrimitive -> listOf(input.content)
            else -> emptyList()
        }
        send(ex, 200, buildJsonObject {
            put("model", model.name)
            put("embeddings", buildJsonArray { inputs.forEach { add(JsonArray(vector(it).map(::JsonPrimitive))) } })
        })
    }

    private fun vector(text: String): List<Float> {
        val v = FloatArray(EMBED_DIMS)
        tokens(text).forEach { v[Math.floorMod(it.hashCode(), EMBED_DIMS)] += 1f }
        val norm = sqrt(v.sumOf { it.toDouble() * it }).toFloat()
        return v.map { if (norm == 0f) 0f else it / norm }
    }

    // ---- transport --------------------------------------------------------------

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun send(ex: HttpExchange, code: Int, body: JsonElement?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    /** One JSON object a line, each flushed as it is written; [beforeLast] runs just before the last line. */
    private fun stream(ex: HttpExchange, lines: List<JsonObject>, beforeLast: () -> Unit = {}) {
        ex.responseHeaders.set("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            lines.forEachIndexed { i, line ->
                if (i == lines.size - 1) beforeLast()
                out.write((line.toString() + "\n").toByteArray()); out.flush()
            }
        }
    }
}

fun main() {
    val port = (System.getProperty("seldaro.ollama.port") ?: "11434").toInt()
    val bound = OllamaServer.start(port)
    println("Ollama stand-in listening on http://127.0.0.1:$bound")
    Thread.currentThread().join()
}
