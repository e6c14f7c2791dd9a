package com.seldaro.ai.mcp

import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.withPrincipal
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.platform.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Parses an incoming `seldaro-ai://` URL into a JSON-RPC MCP call envelope
 * and executes it against a dispatcher / resource provider / prompt
 * registry.
 *
 * # URL format
 *
 * ```
 * seldaro-ai://mcp?method=tools/list
 * seldaro-ai://mcp?method=tools/call&name=get_subscription_status&params={}
 * seldaro-ai://mcp?method=resources/list
 * ```
 *
 * Reserved query params: `method` (REQUIRED), `id` (default: `null`),
 * `name` (for `tools/call` / `prompts/get`), `uri` (for `resources/read`),
 * `params` (URL-encoded JSON object — for tool / prompt arguments). Any
 * other query param is silently ignored.
 *
 * # Non-fatal design
 *
 * Every error path returns a JSON-RPC error envelope, so the caller always
 * has a result to display.
 *
 * # Method safety classes
 *
 * | Class          | Methods                          | Executed? |
 * |----------------|----------------------------------|-----------|
 * | READ-ONLY      | `tools/list`, `resources/list`,  | yes       |
 * |                | `prompts/list`                   |           |
 * | STATE-MUTATING | `tools/call`, `resources/read`,  | yes       |
 * |                | `prompts/get`                    |           |
 *
 * # Characters in scope
 *
 * Query keys and values are percent-decoded by hand: `%XX` escapes (decoded
 * as UTF-8) and `+` as a space. No external percent-decoding dependency.
 */
class MobileMcpUrlHandler(
    private val dispatcher: ToolDispatcher,
    private val resources: McpResourceProvider,
    private val prompts: PromptRegistry,
    private val subscriptions: SubscriptionRepository? = null,
) {

    private val json = Json { encodeDefaults = false }

    /**
     * Handles [uri] and returns either a JSON-RPC result document or a
     * JSON-RPC error envelope — both as a single line of JSON.
     */
    suspend fun handle(uri: String): String {
        // The subscription-return callback has a different shape
        // (`seldaro-ai://subscription/return?status=...&...`) and delegates
        // to SubscriptionRepository.refresh() rather than the dispatcher,
        // so it branches out before the JSON-RPC parse.
        if (uri.isSubscriptionReturn()) {
            return handleSubscriptionReturn(uri)
        }

        val parsed = parseUri(uri) ?: return errorEnvelope(
            id = JsonNull,
            code = -32700,
            message = "Parse error: malformed URL",
        )

        val method = parsed.params["method"]
            ?: return errorEnvelope(parsed.id, -32600, "Invalid Request: missing 'method' parameter")

        return try {
            withPrincipal(Principal.anonymous(ToolSurfaceId.MOBILE_DEEPLINK)) {
                when (method) {
                    // READ-ONLY
                    "tools/list" -> handleToolsList(parsed.id)
                    "resources/list" -> handleResourcesList(parsed.id)
                    "prompts/list" -> handlePromptsList(parsed.id)

                    // STATE-MUTATING — runs under the anonymous deep-link Principal stamped above.
                    "tools/call" -> handleToolsCall(parsed.id, parsed.params)
                    "resources/read" -> handleResourcesRead(parsed.id, parsed.params)
                    "prompts/get" -> handlePromptsGet(parsed.id, parsed.params)

                    else -> errorEnvelope(
                        id = parsed.id,
                        code = -32601,
                        message = "Method not found: $method",
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "method '$method' threw: ${e.message}", e)
            errorEnvelope(
                id = parsed.id,
                code = -32603,
                message = "Internal error: ${e.message ?: e::class.simpleName}",
            )
        }
    }

    // -------------------------------------------------------------------
    // Dispatch table.
    // -------------------------------------------------------------------

    internal fun handleToolsList(id: JsonElement): String {
        val tools = dispatcher.listTools()
        val result = buildJsonObject {
            putJsonArray("tools") {
                tools.forEach { spec ->
                    addJsonObject {
                        put("name", spec.name)
                        put("description", spec.description)
                        put("inputSchema", spec.inputSchema)
                    }
                }
            }
        }
        return resultEnvelope(id, result)
    }

    internal suspend fun handleToolsCall(id: JsonElement, params: Map<String, String>): String {
        val name = params["name"]
            ?: return errorEnvelope(id, -32602, "Invalid params: missing 'name'")
        val args = parseParamsJson(params["params"])
            ?: return errorEnvelope(id, -32700, "Parse error: malformed 'params' JSON")

        val result = dispatcher.callTool(name, args)

        val payload = buildJsonObject {
            putJsonArray("content") {
                result.content.forEach { block ->
                    addJsonObject {
                        put("type", block.type)
                        put("text", block.text)
                    }
                }
            }
            put("isError", result.isError)
        }
        return resultEnvelope(id, payload)
    }

    internal suspend fun handleResourcesList(id: JsonElement): String {
        val list = resources.listResources()
        val payload = buildJsonObject {
            putJsonArray("resources") {
                list.forEach { resource ->
                    addJsonObject {
                        put("uri", resource.uri)
                        put("name", resource.name)
                        resource.description?.let { put("description", it) }
                        resource.mimeType?.let { put("mimeType", it) }
                    }
                }
            }
        }
        return resultEnvelope(id, payload)
    }

    internal suspend fun handleResourcesRead(id: JsonElement, params: Map<String, String>): String {
        val uri = params["uri"]
            ?: return errorEnvelope(id, -32602, "Invalid params: missing 'uri'")
        val content = resources.readResource(uri)
        val contentsArray = buildJsonArray {
            if (content != null) {
                addJsonObject {
                    put("uri", content.uri)
                    put("mimeType", content.mimeType)
                    put("text", content.text.orEmpty())
                }
            }
        }
        val payload = buildJsonObject { put("contents", contentsArray) }
        return resultEnvelope(id, payload)
    }

    internal fun handlePromptsList(id: JsonElement): String {
        val list = prompts.listPrompts()
        val payload = buildJsonObject {
            putJsonArray("prompts") {
                list.forEach { prompt ->
                    addJsonObject {
                        put("name", prompt.name)
                        put("description", prompt.description)
                        putJsonArray("arguments") {
                            prompt.arguments.forEach { arg ->
                                addJsonObject {
                                    put("name", arg.name)
                                    put("description", arg.description)
                                    put("required", arg.required)
                                }
                            }
                        }
                    }
                }
            }
        }
        return resultEnvelope(id, payload)
    }

    internal suspend fun handlePromptsGet(id: JsonElement, params: Map<String, String>): String {
        val name = params["name"]
            ?: return errorEnvelope(id, -32602, "Invalid params: missing 'name'")
        val promptArgs = parseParamsJson(params["params"])
            ?: return errorEnvelope(id, -32700, "Parse error: malformed 'params' JSON");

        // The registry takes String-typed arguments (see [PromptRegistry.getPrompt]).
        // Primitive JSON values use their content; structured values fall back
        // to their JSON serialization.
        val rendered: Map<String, String> = promptArgs.entries.associate { (k, v) ->
            k to ((v as? JsonPrimitive)?.contentOrNull ?: v.toString())
        }

        val result = prompts.getPrompt(name, rendered)
            ?: return errorEnvelope(
                id = id,
                code = -32602,
                message = "Invalid params: unknown prompt '$name'",
            )

        val payload = buildJsonObject {
            put("description", result.description)
            putJsonArray("messages") {
                result.messages.forEach { message ->
                    addJsonObject {
                        put("role", message.role)
                        putJsonObject("content") {
                            put("type", message.content.type)
                            put("text", message.content.text)
                        }
                    }
                }
            }
        }
        return resultEnvelope(id, payload)
    }

    // -------------------------------------------------------------------
    // URL parsing — minimal, no external URL library.
    // -------------------------------------------------------------------

    private data class ParsedUri(val params: Map<String, String>, val id: JsonElement)

    private fun parseUri(uri: String): ParsedUri? {
        if (!uri.startsWith(SCHEME_PREFIX)) return null
        val afterScheme = uri.substring(SCHEME_PREFIX.length)
        // Strip everything up to the first `?` — host+path is irrelevant on mobile.
        val qIndex = afterScheme.indexOf('?')
        if (qIndex < 0) return null
        val query = afterScheme.substring(qIndex + 1)
        if (query.isEmpty()) return null

        val params = mutableMapOf<String, String>()
        query.split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            val rawKey = if (eq >= 0) pair.substring(0, eq) else pair
            val rawValue = if (eq >= 0) pair.substring(eq + 1) else ""
            val key = percentDecode(rawKey) ?: return null
            val value = percentDecode(rawValue) ?: return null
            // First occurrence wins.
            if (key !in params) params[key] = value
        }

        // Reserved JSON-RPC `id` slot — integer values become JSON numbers,
        // any other value a JSON string; a missing `id` collapses to JSON `null`.
        val idValue = params["id"]
        val id: JsonElement = when {
            idValue == null -> JsonNull
            idValue.toLongOrNull() != null -> JsonPrimitive(idValue.toLong())
            else -> JsonPrimitive(idValue)
        }
        return ParsedUri(params, id)
    }

    /**
     * Percent-decode `%XX` escapes and `+` (treated as space per
     * application/x-www-form-urlencoded). On malformed `%` (truncated or
     * non-hex), returns null so the caller can branch into a JSON-RPC
     * -32700 error envelope.
     *
     * Consecutive escaped bytes are collected and decoded together as UTF-8
     * via `decodeToString()`, so multi-byte characters survive.
     */
    private fun percentDecode(s: String): String? {
        if (s.isEmpty()) return s
        val sb = StringBuilder(s.length)
        val byteBuffer = ArrayList<Byte>()
        var i = 0
        while (i < s.length) {
            when (val c = s[i]) {
                '%' -> {
                    if (i + 2 >= s.length) return null
                    val hi = hexDigit(s[i + 1]) ?: return null
                    val lo = hexDigit(s[i + 2]) ?: return null
                    byteBuffer.add(((hi shl 4) or lo).toByte())
                    i += 3
                }
                '+' -> {
                    flushBytes(byteBuffer, sb)
                    sb.append(' ')
                    i += 1
                }
                else -> {
                    flushBytes(byteBuffer, sb)
                    sb.append(c)
                    i += 1
                }
            }
        }
        flushBytes(byteBuffer, sb)
        return sb.toString()
    }

    private fun flushBytes(byteBuffer: ArrayList<Byte>, sb: StringBuilder) {
        if (byteBuffer.isEmpty()) return
        val arr = ByteArray(byteBuffer.size) { byteBuffer[it] }
        sb.append(arr.decodeToString())
        byteBuffer.clear()
    }

    private fun hexDigit(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> null
    }

    private fun parseParamsJson(raw: String?): JsonObject? {
        if (raw == null || raw.isBlank()) return JsonObject(emptyMap())
        return try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            null
        }
    }

    // -------------------------------------------------------------------
    // Envelope construction.
    // -------------------------------------------------------------------

    private fun resultEnvelope(id: JsonElement, result: JsonElement): String {
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("result", result)
        }
        return json.encodeToString(JsonObject.serializer(), payload)
    }

    internal fun errorEnvelope(id: JsonElement, code: Int, message: String): String {
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
        }
        return json.encodeToString(JsonObject.serializer(), payload)
    }

    // -------------------------------------------------------------------
    // Subscription return handler.
    // -------------------------------------------------------------------

    /**
     * Branch the subscription-return callback out of the JSON-RPC pipeline.
     * The shape is `seldaro-ai://subscription/return?status=...&session=...`
     * — plain (non-JSON-RPC) query string. On hit we run a best-effort
     * subscription refresh and return a small result envelope so the
     * caller has something to render.
     *
     * Failures during refresh are logged and swallowed.
     */
    private suspend fun handleSubscriptionReturn(uri: String): String {
        val query = uri.substring(SCHEME_PREFIX.length).substringAfter('?', "")
        val params: Map<String, String> = if (query.isEmpty()) {
            emptyMap()
        } else {
            buildMap {
                query.split('&').forEach { pair ->
                    if (pair.isEmpty()) return@forEach
                    val eq = pair.indexOf('=')
                    val key = if (eq >= 0) pair.substring(0, eq) else pair
                    val rawValue = if (eq >= 0) pair.substring(eq + 1) else ""
                    val decodedKey = percentDecode(key) ?: return@forEach
                    val decodedValue = percentDecode(rawValue) ?: return@forEach
                    if (decodedKey !in this) put(decodedKey, decodedValue)
                }
            }
        }
        val idValue = params["id"]
        val id: JsonElement = when {
            idValue == null -> JsonNull
            idValue.toLongOrNull() != null -> JsonPrimitive(idValue.toLong())
            else -> JsonPrimitive(idValue)
        }
        val status = params["status"]
        // Best-effort refresh so the local subscription state reflects the
        // checkout outcome.
        subscriptions?.let {
            try {
                it.refresh()
            } catch (e: Exception) {
                Logger.w(LOG_TAG, "subscription refresh failed: ${e.message}")
            }
        }
        val payload = buildJsonObject {
            put("status", "ok")
            status?.let { put("checkoutStatus", it) }
            params["session"]?.let { put("session", it) }
        }
        return resultEnvelope(id, payload)
    }

    private fun String.isSubscriptionReturn(): Boolean {
        if (!startsWith(SCHEME_PREFIX)) return false
        val afterScheme = substring(SCHEME_PREFIX.length)
        val pathEnd = afterScheme.indexOfAny(charArrayOf('?', '#'))
        val host = if (pathEnd >= 0) afterScheme.substring(0, pathEnd) else afterScheme
        return host.trimEnd('/') == SUBSCRIPTION_RETURN_PATH
    }

    companion object {
        const val SCHEME_PREFIX = "seldaro-ai://"
        private const val LOG_TAG = "MobileMcpUrlHandler"

        /**
         * Path that identifies the subscription checkout return callback.
         */
        const val SUBSCRIPTION_RETURN_PATH = "subscription/return"
    }
}
