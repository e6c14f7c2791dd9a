package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readLine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Native chat-API provider for a local (or LAN) Ollama server — `/api/chat`
 * with a streamed **NDJSON** body (one JSON object per line, not SSE). Tools are
 * supported only on function-calling-capable models (Llama 3.1+, Qwen 2.5+,
 * Mistral/Mixtral, Command-R…); plain chat works on anything.
 *
 * No API key. The base URL is the "ollama_base_url" credential.
 */
class OllamaProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage
) : AIProvider {

    private companion object {
        private const val TAG = "OllamaProvider"
        private const val HEALTH_TIMEOUT_MS = 3_000L
        private const val VALIDATION_TIMEOUT_MS = 10_000L
        private const val DEFAULT_CONTEXT_WINDOW = 4096

        /**
         * Model-name patterns of tool-capable families, used when `/api/show`
         * doesn't report the model's capabilities.
         */
        internal val TOOL_CAPABLE_PATTERNS = listOf(
            Regex("llama3", RegexOption.IGNORE_CASE),
            Regex("llama-3", RegexOption.IGNORE_CASE),
            Regex("llama3\\.", RegexOption.IGNORE_CASE),
            Regex("qwen2", RegexOption.IGNORE_CASE),
            Regex("qwen2\\.", RegexOption.IGNORE_CASE),
            Regex("qwen3", RegexOption.IGNORE_CASE),
            Regex("mistral", RegexOption.IGNORE_CASE),
            Regex("mixtral", RegexOption.IGNORE_CASE),
            Regex("command-r", RegexOption.IGNORE_CASE),
            Regex("firefunction", RegexOption.IGNORE_CASE),
            Regex("nemotron", RegexOption.IGNORE_CASE),
        )

        /**
         * Vision-capable model families. Same role as [TOOL_CAPABLE_PATTERNS]:
         * the fallback when `/api/show` doesn't report the model's capabilities.
         */
        internal val VISION_CAPABLE_PATTERNS = listOf(
            Regex("llava", RegexOption.IGNORE_CASE),
            Regex("bakllava", RegexOption.IGNORE_CASE),
            Regex("moondream", RegexOption.IGNORE_CASE),
            Regex("llama3\\.2-vision", RegexOption.IGNORE_CASE),
            Regex("llama-3\\.2-vision", RegexOption.IGNORE_CASE),
            Regex("minicpm-v", RegexOption.IGNORE_CASE),
            Regex("qwen2-vl", RegexOption.IGNORE_CASE),
            Regex("qwen2\\.5-vl", RegexOption.IGNORE_CASE),
        )

        /** True when any of [patterns] matches somewhere in [modelName]. */
        internal fun matchesAny(modelName: String, patterns: List<Regex>): Boolean =
            patterns.any { it.containsMatchIn(modelName) }
    }

    override val name = "Ollama (Local)"
    override val identifier = "ollama"
    override val requiresApiKey = false

    /**
     * Re-read from storage on every access, so a changed URL applies to the next request without
     * rebuilding the provider.
     */
    private val baseUrl: String
        get() = credentialStorage.get("ollama_base_url")
            ?: "http://localhost:11434"

    private val json = Json { ignoreUnknownKeys = true }

    private val _lastError = MutableStateFlow<String?>(null)
    /** Non-null when Ollama was unreachable on the last [listModels] call. */
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    override suspend fun isAvailable(): Boolean = try {
        val response = withTimeoutOrNull(HEALTH_TIMEOUT_MS) {
            httpClient.get("$baseUrl/api/tags")
        }
        // A timeout yields null, and withTimeoutOrNull bounds the probe at 3 s so an unreachable
        // host reports false quickly.
        response != null && response.status.value == 200
    } catch (e: Exception) {
        false
    }

    /**
     * Hits the cheap `GET /api/tags` (list models) endpoint, which needs no
     * authentication, so it validates that the Ollama base URL is reachable.
     * [apiKey] is accepted for interface compatibility but unused.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult = try {
        // withTimeout throws when the time runs out rather than returning null, and that exception
        // is what routes a slow host into the timed-out branch.
        withTimeout(VALIDATION_TIMEOUT_MS) {
            val response = httpClient.get("$baseUrl/api/tags")
            when (response.status.value) {
                200 -> ValidationResult.Success
                401, 403 -> ValidationResult.Failure(
                    "Ollama refused the request (HTTP ${response.status.value})", isTransient = false
                )
                429, in 500..599 -> ValidationResult.Failure(
                    "HTTP ${response.status.value} — try again shortly", isTransient = true
                )
                else -> ValidationResult.Failure("HTTP ${response.status.value}", isTransient = true)
            }
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is itself a CancellationException, so this clause has to
        // stay ahead of the rethrow below. If the two were swapped, a timeout would escape as
        // cancellation instead of becoming a "Timed out" Failure.
        Logger.w(TAG, "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
        ValidationResult.Failure("Timed out", isTransient = true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Bubble up the actual, specific failure (a DNS/host error, a
        // wrong port, a connection refused) rather than swallowing it into
        // a generic message with no signal about whether the URL, the
        // port, or the process is the problem.
        Logger.w(TAG, "validateApiKey failed: ${e.message}", e)
        ValidationResult.Failure(
            e.message ?: "Ollama not reachable at $baseUrl",
            isTransient = true
        )
    }

    /**
     * Lists the locally-installed models with per-model detail (context window,
     * tool and vision support from `/api/show`).
     *
     * The detail call is one `POST /api/show` per model, fired concurrently; a fetch
     * that fails still surfaces the model, just with the fallback heuristics (context
     * 4096, tools and vision by family). A failure of the whole listing returns the
     * empty list with a populated [lastError].
     */
    override suspend fun listModels(): List<AIModel> {
        return try {
            val response = httpClient.get("$baseUrl/api/tags")
            // A non-200 response or a missing "models" array returns empty here without touching
            // lastError; only the catch below sets it.
            if (response.status.value != 200) return emptyList()
            val body = response.bodyAsText()
            val root = json.parseToJsonElement(body).jsonObject
            val modelsArray = root["models"]?.jsonArray ?: return emptyList()

            // Clear only after certainty we're about to return a real list — a
            // stale error would otherwise persist alongside successful models.
            _lastError.value = null

            // Entries without a "name" are dropped. An entry that is not an object throws, and the
            // whole listing then goes to the catch.
            val modelNames = modelsArray.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.content }
            // Fetch each model's detail in parallel (one /api/show call each).
            val details = coroutineScope {
                // fetchModelDetails catches its own failures, so one bad /api/show does not abort
                // awaitAll for the rest. Duplicate names collapse into one map entry.
                modelNames
                    .map { name -> async { name to fetchModelDetails(name) } }
                    .awaitAll()
                    .toMap()
            }

            modelNames.map { name ->
                val tag = name.removeSuffix(":latest")
                val detail = details[name] ?: ModelDetails(
                    contextWindow = null, supportsTools = null, supportsVision = null
                )
                // An explicit capabilities array is authoritative. extractCapability returns false
                // when the array exists but lacks the entry, and only an absent array falls
                // through to the name heuristic.
                val supportsTools = detail.supportsTools
                    ?: matchesAny(name, TOOL_CAPABLE_PATTERNS)
                val supportsVision = detail.supportsVision
                    ?: matchesAny(name, VISION_CAPABLE_PATTERNS)
                val contextWindow = detail.contextWindow ?: DEFAULT_CONTEXT_WINDOW
                AIModel(
                    id = name,
                    displayName = name,
                    provider = identifier,
                    contextWindow = contextWindow,
                    name = tag,
                    supportsTools = supportsTools,
                    capabilities = ModelCapabilities(
                        contextWindowTokens = contextWindow,
                        supportsTools = supportsTools,
                        supportsVision = supportsVision
                    )
                )
            }
        } catch (e: Exception) {
            // Don't swallow silently — an empty list must carry its reason
            // (port, refused, DNS).
            _lastError.value = "Ollama not reachable at $baseUrl — is Ollama running?"
            Logger.w(TAG, "listModels failed for $baseUrl: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * `POST /api/show {name}` → context window + tool/vision capability. Any failure
     * yields an all-null [ModelDetails], so the caller falls back to heuristics.
     */
    private suspend fun fetchModelDetails(modelName: String): ModelDetails {
        val fallback = ModelDetails(contextWindow = null, supportsTools = null, supportsVision = null)
        return try {
            val body = buildJsonObject { put("name", modelName) }.toString()
            httpClient.preparePost("$baseUrl/api/show") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.execute { response ->
                if (response.status.value != 200) return@execute fallback
                val root = json.parseToJsonElement(response.bodyAsText()).jsonObject
                ModelDetails(
                    contextWindow = extractContextLength(root),
                    supportsTools = extractCapability(root, "tools"),
                    supportsVision = extractCapability(root, "vision")
                )
            }
        } catch (e: Exception) {
            Logger.d(TAG, "/api/show $modelName failed: ${e.message}")
            fallback
        }
    }

    /**
     * The context length sits in a version-dependent place: a `*.context_length` key
     * in `model_info`, a plain `context_length` there, or under `parameters`.
     */
    private fun extractContextLength(root: JsonObject): Int? {
        val modelInfo = root["model_info"]?.jsonObject
        // This returns the first integer value under a key such as "llama.context_length", e.g.
        // 131072. A non-primitive value throws, and fetchModelDetails turns that into the all-null
        // fallback.
        modelInfo?.entries?.firstNotNullOfOrNull { (key, value) ->
            if (key.endsWith(".context_length")) value.jsonPrimitive.intOrNull else null
        }?.let { return it }
        modelInfo?.get("context_length")?.jsonPrimitive?.intOrNull?.let { return it }
        root["parameters"]?.jsonObject?.get("context_length")?.jsonPrimitive?.intOrNull?.let { return it }
        return null
    }

    /** Whether the `capabilities` array lists [capability]; null when the array is absent. */
    private fun extractCapability(root: JsonObject, capability: String): Boolean? =
        root["capabilities"]?.jsonArray
            ?.any { it.jsonPrimitive.content == capability }

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = flow {
        // The URL is read once when the flow is collected, so a base-URL change takes effect on
        // the next chat, not mid-stream.
        val url = "$baseUrl/api/chat"

        // Images go only to models known to be vision-capable.
        val visionEnabled = fetchModelDetails(model).supportsVision
            ?: matchesAny(model, VISION_CAPABLE_PATTERNS)

        // /api/chat takes the messages, tools, and streaming options at the root.
        val body = buildJsonObject {
            put("model", model)
            put("stream", true)
            put("messages", translateMessages(messages, visionEnabled))
            if (tools.isNotEmpty()) {
                put("tools", JsonArray(translateTools(tools)))
            }
        }

        val statement = httpClient.preparePost(url) {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        statement.execute { response ->
            if (response.status.value != 200) {
                // Surface the actual reason: Ollama returns JSON like
                // {"error":"model '…' not found"}.
                val errorBody = response.bodyAsText()
                throw ProviderError.BadResponse(
                    response.status.value,
                    tryExtractOllamaError(errorBody, model) ?: errorBody,
                )
            }
            val channel = response.bodyAsChannel()
            // Tool calls come on a message before the done object; they go out on the done chunk,
            // which is where the agent loop reads a turn's tool calls.
            var toolCalls: List<ToolCallData>? = null

            while (true) {
                // readLine returns null once the server closes the body. If that happens before a
                // done object arrives, the flow completes without ever emitting an End chunk.
                val line = channel.readLine() ?: break
                // Blank separator lines between NDJSON objects carry no data.
                if (line.isEmpty()) continue

                val event = try {
                    json.parseToJsonElement(line).jsonObject
                } catch (e: Exception) {
                    // This also skips a line that parses as valid JSON but is not an object, since
                    // jsonObject throws for arrays and primitives.
                    continue // skip malformed lines
                }

                // A mid-stream error object must be thrown, not ignored: ignored
                // lines would leave the caller waiting on a stream that never
                // reports done.
                event["error"]?.jsonPrimitive?.content?.let { err ->
                    throw ProviderError.BadResponse(statusCode = 200, body = err)
                }

                // Text arrives incrementally in message.content; tool calls in message.tool_calls.
                val message = event["message"]
                if (message != null) {
                    val messageObject = message.jsonObject
                    val delta = messageObject["content"]
                        ?.jsonPrimitive?.contentOrNull
                    if (!delta.isNullOrEmpty()) {
                        emit(ChatChunk(content = delta))
                    }
                    // One object can carry both text and tool calls. Each call's "arguments" must
                    // be a JSON object, because any other shape throws out of the flow rather than
                    // being skipped like a malformed line.
                    messageObject["tool_calls"]?.jsonArray?.let { parseOllamaToolCalls(it) }
                        ?.let { toolCalls = toolCalls.orEmpty() + it }
                }

                // The terminal object carries "done":true plus token counts.
                if (event["done"]?.jsonPrimitive?.booleanOrNull == true) {
                    emit(ChatChunk(done = true, toolCalls = toolCalls))
                    // Reading stops at the first done object; anything after it is not read, and
                    // execute releases the response when this block returns.
                    return@execute
                }
            }
        }
    }

    /**
     * Pull (download) an Ollama model. Streams status lines from `/api/pull`;
     * [onProgress] is called for each status update with "status: NN%" so callers
     * can display progress. Returns true once the pull reaches a "success" status
     * event, false if the stream ends without one or any network error occurs.
     */
    suspend fun pullModel(modelName: String, onProgress: (String) -> Unit): Boolean = try {
        val body = buildJsonObject {
            put("name", modelName)
            put("stream", true)
        }.toString()
        httpClient.preparePost("$baseUrl/api/pull") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }.execute { response ->
            if (response.status.value != 200) return@execute false
            val channel = response.bodyAsChannel()
            while (true) {
                val line = channel.readLine() ?: break
                if (line.isEmpty()) continue
                val obj = try {
                    json.parseToJsonElement(line).jsonObject
                } catch (e: Exception) {
                    continue // skip malformed lines
                }
                // Status-less objects are ignored, so they neither report progress nor end the
                // pull.
                val status = obj["status"]?.jsonPrimitive?.content ?: continue
                // "success" is the final event of the stream; report it as 100% done.
                if (status == "success") {
                    onProgress("success: 100%")
                    return@execute true
                }
                val completed = obj["completed"]?.jsonPrimitive?.longOrNull
                val total = obj["total"]?.jsonPrimitive?.longOrNull
                // For example, completed 52_428_800 with total 104_857_600 gives 50. The math is
                // done in Long so multiplying byte counts by 100 cannot overflow Int. Phases
                // without byte counts, or with total 0, report 0%.
                val percent = if (completed != null && total != null && total > 0) {
                    ((completed * 100) / total).toInt()
                } else 0
                onProgress("$status: $percent%")
            }
            // The stream closed without a "success" event.
            false
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Delete a locally installed Ollama model. Returns true on any success
     * status (2xx) and false on any non-2xx response or network error.
     */
    suspend fun deleteModel(modelName: String): Boolean = try {
        val body = buildJsonObject {
            put("name", modelName)
        }.toString()
        // Ollama's delete endpoint takes the model name as a JSON body on DELETE rather than in
        // the path.
        val response = httpClient.delete("$baseUrl/api/delete") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        response.status.value in 200..299
    } catch (e: Exception) {
        false
    }

    /**
     * List the models currently loaded into Ollama's memory (`GET /api/ps`).
     * Returns an empty list on any non-200 response, a missing "models" array,
     * or a network/parse error.
     */
    suspend fun listRunningModels(): List<AIModel> = try {
        val response = httpClient.get("$baseUrl/api/ps")
        if (response.status.value != 200) {
            emptyList()
        } else {
            val body = response.bodyAsText()
            val root = json.parseToJsonElement(body).jsonObject
            // /api/ps reports no capabilities, so tools come only from the name heuristic and
            // vision is not set here.
            root["models"]?.jsonArray?.mapNotNull { entry ->
                val name = entry.jsonObject["name"]?.jsonPrimitive?.content
                    ?: return@mapNotNull null
                val shortName = name.removeSuffix(":latest")
                // The running-model payload carries no context window; tool support
                // follows the name heuristic. Missing fields stay at AIModel's defaults.
                val supportsTools = matchesAny(name, TOOL_CAPABLE_PATTERNS)
                AIModel(
                    id = name,
                    displayName = name,
                    provider = identifier,
                    name = shortName,
                    supportsTools = supportsTools
                )
            } ?: emptyList()
        }
    } catch (e: Exception) {
        Logger.d(TAG, "listRunningModels failed: ${e.message}")
        emptyList()
    }

    /**
     * Raw text completion via `/api/generate` (non-streaming). The prompt is sent
     * as-is with **no** chat template. Never throws: any failure returns "".
     */
    suspend fun generate(model: String, prompt: String, maxTokens: Int = 256): String = try {
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("stream", false)
            // num_predict caps the number of generated tokens. With "stream" false the reply is a
            // single JSON object whose "response" holds the whole text.
            put("options", buildJsonObject { put("num_predict", maxTokens) })
        }.toString()
        val response = httpClient.preparePost("$baseUrl/api/generate") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        response.execute { resp ->
            if (resp.status.value != 200) return@execute ""
            val text = resp.bodyAsText()
            val obj = try {
                json.parseToJsonElement(text).jsonObject
            } catch (e: Exception) {
                return@execute ""
            }
            // A missing "response" field returns "" like every other failure path.
            obj["response"]?.jsonPrimitive?.content ?: ""
        }
    } catch (e: Exception) {
        ""
    }

    /**
     * Reads Ollama's `tool_calls` array into [ToolCallData]; entries without a function
     * name are skipped, missing arguments become an empty object. Null when none remain.
     */
    private fun parseOllamaToolCalls(tcArray: JsonArray): List<ToolCallData>? {
        // Returning null rather than an empty list keeps chat from emitting an empty ToolCalls
        // chunk.
        if (tcArray.isEmpty()) return null
        val calls = tcArray.mapNotNull { element ->
            val function = element.jsonObject["function"]?.jsonObject ?: return@mapNotNull null
            val functionName = function["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
            // An absent "arguments" becomes {}; a present value that is not an object throws.
            val arguments = function["arguments"]?.jsonObject ?: JsonObject(emptyMap())
            ToolCallData(function = FunctionCallData(functionName, arguments))
        }
        return calls.ifEmpty { null }
    }

    // ── Message Translation ─────────────────────────────────────────────

    /** Convert our ChatMessages into an Ollama `/api/chat` messages array. */
    private fun translateMessages(
        messages: List<ChatMessage>,
        visionEnabled: Boolean = false,
    ): JsonArray {
        return buildJsonArray {
            messages.forEach { msg ->
                when (msg) {
                    is ChatMessage.System -> {
                        add(buildJsonObject {
                            put("role", "system")
                            put("content", msg.content)
                        })
                    }
                    is ChatMessage.User -> {
                        // Attach raw base64 images under Ollama's top-level "images"
                        // (vision models) — omitted entirely for text-only turns and
                        // whenever vision is switched off.
                        val images = if (visionEnabled) msg.images else emptyList()
                        add(buildJsonObject {
                            put("role", "user")
                            put("content", msg.content)
                            if (images.isNotEmpty()) {
                                put("images", buildJsonArray {
                                    images.forEach { add(JsonPrimitive(it.base64)) }
                                })
                            }
                        })
                    }
                    is ChatMessage.Assistant -> {
                        add(buildJsonObject {
                            put("role", "assistant")
                            // Assistant turns that only carry tool calls are sent without a
                            // "content" key.
                            if (msg.content.isNotEmpty()) put("content", msg.content)
                            if (msg.toolCalls != null) {
                                put("tool_calls", buildJsonArray {
                                    msg.toolCalls.forEach { tc ->
                                        add(buildJsonObject {
                                            put("function", buildJsonObject {
                                                put("name", tc.function.name)
                                                put("arguments", tc.function.arguments)
                                            })
                                        })
                                    }
                                })
                            }
                        })
                    }
                    is ChatMessage.Tool -> {
                        add(buildJsonObject {
                            put("role", "tool")
                            put("content", msg.content)
                        })
                    }
                }
            }
        }
    }

    /** Convert tool definitions to the OpenAI-style format Ollama expects. */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> {
        return tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.parameters)
                })
            }
        }
    }

    /**
     * Extract Ollama's `{"error":"…"}` reason from a failed response body. A
     * "not found" error gets an actionable `ollama pull` hint; an unparseable
     * body is returned truncated to 200 characters.
     */
    private fun tryExtractOllamaError(bodyText: String, model: String): String? {
        val text = bodyText.trim()
        // A null reason leaves LlmHttpException with only the status code and the raw body.
        if (text.isEmpty()) return null
        // Any body that does not parse as an object with an "error" string falls back to the first
        // 200 characters of the raw text. That includes valid JSON lacking "error".
        val msg = runCatching {
            json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content
        }.getOrNull() ?: return text.take(200)
        // A case-sensitive substring test. With a blank model name the hint would be meaningless,
        // so the raw message is returned instead.
        if ("not found" in msg && model.isNotBlank()) {
            return "Ollama doesn't have '$model' installed. Run `ollama pull $model` " +
                "(in a terminal), or pull it from Settings → Providers → Ollama."
        }
        return msg
    }

    /** Per-model detail harvested from Ollama's `/api/show`. */
    private data class ModelDetails(
        val contextWindow: Int?,
        val supportsTools: Boolean?,
        val supportsVision: Boolean?
    )
}
