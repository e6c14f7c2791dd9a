/*
 * Connects the app's provider abstraction to Groq's OpenAI-compatible HTTP API, using a key read
 * from credential storage on every use. validateApiKey probes the models endpoint with a candidate
 * key and maps the outcome to a transient or permanent result, while listModels returns a fixed
 * catalogue without any network call. chat translates messages and tools into one JSON request
 * body, posts it, and turns the server-sent-event stream into ChatChunk values. It merges streamed
 * tool-call fragments per index and ends with a single terminal chunk. Failures before any content
 * is streamed are retried within three attempts, and the reply budget comes from the model's
 * context window.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.min

/**
 * Groq provider. Implements [AIProvider] against the Groq OpenAI-compatible API.
 */
class GroqProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
) : AIProvider {

    override val name: String = "Groq"

    /**
     * Passed into every AIModel that listModels returns.
     */
    override val identifier: String = "groq"

    /**
     * Every request path is built by appending to this base: "/models" for validation and
     * "/chat/completions" for chat.
     */
    private val baseUrl = "https://api.groq.com/openai/v1"

    /**
     * Lenient parsing lets stream chunks, error bodies and tool arguments carry fields this code
     * never reads.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * A getter, not a cached value, so a key saved or removed in storage is seen by the next
     * isAvailable or chat call.
     */
    private val storedApiKey: String?
        get() = credentialStorage.get("groq_api_key")

    /**
     * Checks only that some key is stored and makes no request, so a stored but revoked key still
     * reports available.
     */
    override suspend fun isAvailable(): Boolean {
        return !storedApiKey.isNullOrEmpty()
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected before any request and marked non-transient, since retrying the
        // same input cannot succeed.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // The whole request must finish within VALIDATION_TIMEOUT_MS (10 s); otherwise
            // withTimeout throws TimeoutCancellationException, which is handled below.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.prepareGet("$baseUrl/models") {
                    bearerAuth(apiKey)
                }.execute()
                val status = response.status.value
                // 401 and 403 mean the key itself is bad and are permanent. 429 and any 5xx are
                // transient, so a caller may retry later. Other codes, such as 404, are reported
                // as permanent.
                when (status) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (e: CancellationException) {
            // TimeoutCancellationException is itself a CancellationException, so this branch must
            // sit before the generic catch. Any other cancellation is rethrown so the caller's
            // coroutine still cancels instead of receiving a Failure.
            if (e !is TimeoutCancellationException) throw e
            Logger.w("GroqProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: Exception) {
            Logger.w("GroqProvider", "validateApiKey failed: ${e.message}", e)
            // Any other error, such as a network failure, is treated as transient, using its
            // message when one exists.
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * Returns a fixed list without contacting the server. The context sizes here go to AIModel
     * directly and are separate from those computeMaxTokens uses.
     */
    override suspend fun listModels(): List<AIModel> {
        return listOf(
            AIModel("llama-3.3-70b-versatile", "Llama 3.3 70B Versatile", identifier, 128000),
            AIModel("llama-3.1-8b-instant", "Llama 3.1 8B Instant", identifier, 128000),
            AIModel("llama3-groq-70b-8192-tool-use-preview", "Llama 3 Groq 70B Tool Use", identifier, 8192),
            AIModel("mixtral-8x7b-32768", "Mixtral 8x7B", identifier, 32768),
            AIModel(
                "gemma2-9b-it", "Gemma 2 9B", identifier, 8192,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 8192,
                    supportsStreaming = true, supportsTools = true,
                ),
            ),
            AIModel("deepseek-r1-distill-llama-70b", "DeepSeek R1 Distill Llama 70B", identifier, 128000),
            AIModel(
                "llama-3.3-70b-specdec", "Llama 3.3 70B SpecDec", identifier, 8192,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 8192,
                    supportsStreaming = true, supportsTools = true,
                ),
            ),
            AIModel(
                "llama-3.1-70b-versatile", "Llama 3.1 70B Versatile", identifier, 128000,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 128000,
                    supportsStreaming = true, supportsTools = true,
                ),
            ),
            AIModel(
                "qwen-qwq-32b", "Qwen QwQ 32B", identifier, 128000,
                supportsTools = true,
                capabilities = ModelCapabilities(
                    contextWindowTokens = 128000,
                    supportsStreaming = true, supportsTools = true,
                ),
            ),
        )
    }

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = flow {
        // The key is read once, when the flow is collected rather than when chat is called, and is
        // reused across retries. A missing key fails the flow with MissingApiKey before any
        // request.
        val key = storedApiKey
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // Translation and the token budget are computed once, so every retry sends the identical
        // body string.
        val messagesArray = translateMessages(messages)
        val toolsArray = translateTools(tools)
        val maxTokens = computeMaxTokens(model)

        val bodyJson = buildJsonObject {
            put("model", model)
            put("messages", messagesArray)
            put("stream", true)
            put("max_tokens", maxTokens)
            // The tools key is left out entirely when no tools are given, rather than sent as an
            // empty array.
            if (toolsArray.isNotEmpty()) {
                put("tools", JsonArray(toolsArray))
            }
        }.toString()

        // Retry loop — only for failures encountered before any content is emitted
        val retryableStatuses = setOf(429, 500, 503)
        // Indexed by the attempt number that failed: a failure on attempt 0 waits 1000 ms and one
        // on attempt 1 waits 2000 ms. Attempt 2 is the last one and is not retried.
        val baseDelaysMs = longArrayOf(1000L, 2000L, 4000L)
        var attempt = 0
        // Becomes true once any text or the terminal chunk has been emitted. After that, a failure
        // is rethrown, because chunks already delivered to the collector cannot be withdrawn.
        var sawContent = false
        val maxAttempts = 3

        while (true) {
            var shouldRetry = false
            // min keeps the index inside the array. For a 429, Retry-After may replace this
            // default.
            var waitMs = baseDelaysMs[min(attempt, baseDelaysMs.size - 1)]
            try {
                httpClient.prepareRequest {
                    method = HttpMethod.Post
                    url("$baseUrl/chat/completions")
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(bodyJson)
                }.execute { response ->
                    val status = response.status.value
                    // The request id is only logged, so a reply can be matched with server-side
                    // records.
                    val requestId = response.headers["x-groq-id"]
                    if (requestId != null) {
                        Logger.i("GroqProvider", "x-groq-id: $requestId")
                    }
                    if (status != 200) {
                        // The raw body is kept when it is not a Groq error object, so the thrown
                        // BadResponse always carries some text.
                        var errorBody = response.bodyAsText()
                        val parsed = parseGroqErrorMessage(errorBody)
                        if (parsed != null) errorBody = parsed
                        // Only retryable statuses with attempts left are retried
                        if (status !in retryableStatuses || attempt >= maxAttempts - 1) {
                            // Thrown inside execute, this ProviderError passes through the
                            // ProviderError catch below and ends the flow without a retry.
                            throw ProviderError.BadResponse(status, errorBody)
                        }
                        // Retry-After handling for 429, capped at 30 seconds
                        if (status == 429) {
                            // Retry-After is read as whole seconds: "7" waits 7000 ms and "120" is
                            // capped to 30000 ms. "0", a negative value or a non-numeric value
                            // keeps the backoff delay.
                            val retryAfter = response.headers["Retry-After"]?.toLongOrNull()
                            if (retryAfter != null && retryAfter >= 1) {
                                waitMs = retryAfter.coerceAtMost(30) * 1000L
                            }
                        }
                        shouldRetry = true
                        // Leaving the execute block closes the response, and the loop below then
                        // decides whether to wait and resend.
                        return@execute
                    }

                    // Successful 200 — parse SSE
                    val channel = response.bodyAsChannel()
                    // One accumulator per distinct tool-call index, kept in the order the indexes
                    // first appear. indexToSlot maps the server's index to its position in this
                    // list.
                    val accumulatedToolCalls = mutableListOf<AccumulatedToolCall>()
                    val indexToSlot = mutableMapOf<Int, Int>()
                    // Records whether "[DONE]" produced the terminal chunk, so the fallback after
                    // the stream does not emit a second one.
                    var doneEmitted = false
                    // Keeps the last non-empty finish_reason, because it is checked only when
                    // "[DONE]" arrives, after the chunk that carried it.
                    var lastFinishReason: String? = null

                    parseSseStream(channel).collect { sse ->
                        if (!currentCoroutineContext().isActive) return@collect
                        val data = sse.data
                        // Events with empty data are ignored.
                        if (data.isEmpty()) return@collect

                        if (data == "[DONE]") {
                            doneEmitted = true
                            sawContent = true
                            // Content-filter notice
                            if (lastFinishReason == "content_filter") {
                                // The filter notice is emitted as ordinary text before the
                                // terminal chunk, so it appears at the end of the visible reply.
                                emit(ChatChunk(content = "[Response filtered by content policy]"))
                            }
                            val toolCalls =
                                if (accumulatedToolCalls.isEmpty()) null else accumulatedToolCalls.map { it.toToolCallData(json) }
                            emit(ChatChunk(content = "", toolCalls = toolCalls, done = true))
                            return@collect
                        }

                        val chunk = try {
                            // A data line that is not a JSON object is skipped instead of failing
                            // the stream.
                            json.parseToJsonElement(data).jsonObject
                        } catch (_: Exception) {
                            return@collect
                        }

                        // Queue-time observability: log when x_groq.usage.queue_time exceeds one second.
                        val xGroq = chunk["x_groq"]?.jsonObject
                        // A missing level anywhere in x_groq.usage.queue_time yields null and
                        // skips the log. A queue time of 1.4 is logged and one of 0.9 is not.
                        val usage = xGroq?.get("usage")?.jsonObject
                        val queueTime = usage?.get("queue_time")?.jsonPrimitive?.double
                        if (queueTime != null && queueTime > 1.0) {
                            Logger.d("GroqProvider", "High queue time: ${queueTime}s — server may be busy")
                        }

                        val choices = chunk["choices"]?.jsonArray
                        // Only the first choice is read, and a chunk with no choices carries
                        // nothing to process.
                        if (choices.isNullOrEmpty()) return@collect
                        val firstChoice = choices[0].jsonObject
                        val finishReason = firstChoice["finish_reason"]?.jsonPrimitive?.contentOrNull
                        if (!finishReason.isNullOrEmpty()) lastFinishReason = finishReason
                        // A choice without a delta is dropped only after its finish_reason has
                        // been recorded.
                        val delta = firstChoice["delta"]?.jsonObject ?: return@collect
                        // Missing or null content becomes an empty string, so chunks that carry
                        // only tool calls emit no text.
                        val contentText = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""

                        // Tool-call chunk accumulation
                        val toolCallsArray = delta["tool_calls"]?.jsonArray
                        toolCallsArray?.forEach { tcElement ->
                            val tcObj = tcElement.jsonObject
                            // Fragments are grouped by index, defaulting to 0. For example,
                            // indexes arriving as 1 then 0 get slots 0 then 1, and later fragments
                            // with index 1 keep appending to slot 0.
                            val indexNum = tcObj["index"]?.jsonPrimitive?.int ?: 0
                            val slot = indexToSlot.getOrPut(indexNum) {
                                accumulatedToolCalls.add(AccumulatedToolCall())
                                accumulatedToolCalls.size - 1
                            }
                            val acc = accumulatedToolCalls[slot]
                            // id, type and name are overwritten by the latest fragment that
                            // carries them. Argument fragments are instead concatenated in arrival
                            // order, because the JSON text arrives split across chunks.
                            tcObj["id"]?.jsonPrimitive?.content?.let { acc.id = it }
                            tcObj["type"]?.jsonPrimitive?.content?.let { acc.type = it }
                            tcObj["function"]?.jsonObject?.let { fnObj ->
                                fnObj["name"]?.jsonPrimitive?.content?.let { acc.functionName = it }
                                fnObj["arguments"]?.jsonPrimitive?.content?.let { fragment ->
                                    acc.argumentsBuffer.append(fragment)
                                }
                            }
                        }

                        if (contentText.isNotEmpty()) {
                            sawContent = true
                            // Only non-empty text is emitted, and it marks the stream as having
                            // content, which disables further retries.
                            emit(ChatChunk(content = contentText, done = false))
                        }
                    }

                    // A stream that ends without "[DONE]" still gets exactly one terminal chunk,
                    // holding whatever tool calls were gathered.
                    if (!doneEmitted) {
                        sawContent = true
                        val toolCalls =
                            if (accumulatedToolCalls.isEmpty()) null else accumulatedToolCalls.map { it.toToolCallData(json) }
                        emit(ChatChunk(content = "", toolCalls = toolCalls, done = true))
                    }
                }
            } catch (e: ProviderError) {
                // Rethrown explicitly so the generic handler below cannot turn a MissingApiKey or
                // BadResponse into a retry.
                throw e
            } catch (e: Exception) {
                // Only retry if no content has been emitted yet (partial tokens can't be re-streamed)
                if (sawContent) throw e
                // The third attempt's failure, like any failure after content, reaches the
                // collector unchanged.
                if (attempt >= maxAttempts - 1) throw e
                shouldRetry = true
            }
            // A successful stream leaves shouldRetry false and ends the flow here. The attempt
            // check is a second guard against sending more than maxAttempts requests.
            if (!shouldRetry || attempt >= maxAttempts - 1) return@flow
            attempt++
            // Signal to caller that a retry is happening (UI can show "Retrying...")
            emit(ChatChunk(content = "[Retrying...]"))
            delay(waitMs)
        }
    }

    // --- Context window helpers ---

    private fun computeMaxTokens(model: String): Int {
        // Examples: a 128000-token window gives 96000, clamped down to 32768. A window of 8192
        // gives 6144, which is kept. A window of 600 gives 450, which is raised to 512.
        val ctx = contextWindowFor(model)
        // Allow ~75% of the context window for the response, clamped to [512, 32768]
        return (ctx * 3 / 4).coerceIn(GroqProvider.MIN_OUTPUT_TOKENS, GroqProvider.DEFAULT_MAX_OUTPUT_TOKENS)
    }

    private fun contextWindowFor(model: String): Int {
        // ModelRegistry's entry wins when it has one. The local table and then
        // GROQ_FALLBACK_CONTEXT cover models it does not know, so gemma2-9b-it, absent from the
        // table, gets 8192 unless the registry lists it.
        ModelRegistry.get(model)?.let { return it.contextWindowTokens }
        return GROQ_CONTEXT_WINDOWS[model] ?: GROQ_FALLBACK_CONTEXT
    }

    // --- Translation helpers ---

    private fun translateMessages(messages: List<ChatMessage>): JsonArray {
        // Maps each ChatMessage variant to a role object, keeping message order, with one when
        // branch per variant.
        val arr = buildJsonArray {
            for (msg in messages) {
                when (msg) {
                    is ChatMessage.System -> add(
                        buildJsonObject {
                            put("role", "system")
                            put("content", msg.content)
                        },
                    )
                    is ChatMessage.User -> add(
                        buildJsonObject {
                            put("role", "user")
                            put("content", msg.content)
                        },
                    )
                    is ChatMessage.Assistant -> add(
                        buildJsonObject {
                            put("role", "assistant")
                            // Empty assistant text is left out rather than sent as "", as for
                            // assistant turns that only carry tool calls.
                            if (msg.content.isNotEmpty()) {
                                put("content", msg.content)
                            }
                            val toolCalls = msg.toolCalls
                            if (toolCalls != null) {
                                put(
                                    "tool_calls",
                                    buildJsonArray {
                                        for (tc in toolCalls) {
                                            add(
                                                buildJsonObject {
                                                    // A null id is omitted, and the type is always
                                                    // "function", whatever type the call was streamed
                                                    // with.
                                                    tc.id?.let { put("id", it) }
                                                    put("type", "function")
                                                    put(
                                                        "function",
                                                        buildJsonObject {
                                                            put("name", tc.function.name)
                                                            put(
                                                                "arguments",
                                                                tc.function.arguments.toString(),
                                                            )
                                                        },
                                                    )
                                                },
                                            )
                                        }
                                    },
                                )
                            }
                        },
                    )
                    is ChatMessage.Tool -> add(
                        buildJsonObject {
                            put("role", "tool")
                            put("content", msg.content)
                            // Omitted when null, in which case the result is sent without a link
                            // to the call it answers.
                            msg.toolCallId?.let { put("tool_call_id", it) }
                        },
                    )
                }
            }
        }
        return arr
    }

    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> {
        // Each definition is wrapped in the function-tool envelope, with parameters passed through
        // unchanged.
        return tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                put(
                    "function",
                    buildJsonObject {
                        put("name", tool.name)
                        put("description", tool.description)
                        put("parameters", tool.parameters)
                    },
                )
            }
        }
    }

    // --- Error body parser ---

    /**
     * Parse a Groq error body for the inner error message.
     * Groq error format: { "error": { "message": "...", "type": "...", "code": "..." } }
     */
    private fun parseGroqErrorMessage(body: String): String? = try {
        // Returns null, so the caller keeps the raw body, when the body is not JSON, is not an
        // object, or has no error object. For example, message "Rate limit reached", type "tokens"
        // and code "rate_limit_exceeded" give "Rate limit reached [type=tokens]
        // [code=rate_limit_exceeded]". A blank message with only a type gives just the
        // "[type=...]" part, after trimming.
        val outer = json.parseToJsonElement(body).jsonObject
        val err = outer["error"]?.jsonObject
        if (err != null) {
            val msg = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val type = err["type"]?.jsonPrimitive?.content
            val code = err["code"]?.jsonPrimitive?.content
            val sb = StringBuilder()
            if (msg != null) sb.append(msg)
            if (type != null) sb.append(" [type=$type]")
            if (code != null) sb.append(" [code=$code]")
            sb.toString().trim().takeIf { it.isNotEmpty() }
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    // --- Accumulated tool call state ---

    private class AccumulatedToolCall {
        /**
         * Holds one tool call's fields while its fragments stream in. Each instance lives only for
         * the length of one streamed response.
         */
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        /**
         * Collects the raw argument text across chunks. It is complete only once the stream has
         * finished.
         */
        val argumentsBuffer = StringBuilder()

        /**
         * A blank buffer becomes an empty arguments object, as for a call with no parameters. Text
         * that fails to parse, or that parses to something other than an object (such as an
         * array), yields a call flagged malformedArguments. Its arguments hold the first 2000
         * characters of the raw text plus an error note.
         */
        fun toToolCallData(json: Json): ToolCallData {
            val fullBuffer = argumentsBuffer.toString()
            val argsObj: JsonObject? = if (fullBuffer.isBlank()) {
                JsonObject(emptyMap())
            } else {
                try {
                    val element = json.parseToJsonElement(fullBuffer)
                    element.jsonObject
                } catch (e: Exception) {
                    null
                }
            }

            // A call whose name never arrived gets an empty name rather than failing.
            val fnName = functionName ?: ""
            return when {
                argsObj != null -> {
                    val fnData = FunctionCallData(fnName, argsObj)
                    ToolCallData(id = id, function = fnData)
                }
                else -> {
                    // Malformed JSON — return marked-malformed call with raw buffered content
                    val errorArgs = buildJsonObject {
                        put("_raw", fullBuffer.take(2000))
                        put("_error", "arguments JSON was malformed")
                    }
                    val fnData = FunctionCallData(fnName, errorArgs)
                    ToolCallData(id = id, function = fnData, malformedArguments = true)
                }
            }
        }
    }

    private companion object {
        /**
         * Also the upper bound in computeMaxTokens, so no request asks for more output tokens than
         * this.
         */
        const val DEFAULT_MAX_OUTPUT_TOKENS = 32768
        /**
         * Used for any model that neither ModelRegistry nor GROQ_CONTEXT_WINDOWS knows.
         */
        const val GROQ_FALLBACK_CONTEXT = 8192
        const val MIN_OUTPUT_TOKENS = 512
        /**
         * Time limit, in milliseconds, for the whole validation request.
         */
        const val VALIDATION_TIMEOUT_MS = 10000L

        // Context window sizes for Groq models not known to ModelRegistry
        val GROQ_CONTEXT_WINDOWS: Map<String, Int> = mapOf(
            "llama-3.3-70b-versatile" to 128000,
            "llama-3.1-8b-instant" to 128000,
            "llama-3.1-70b-versatile" to 128000,
            "llama3-groq-70b-8192-tool-use-preview" to 8192,
            "mixtral-8x7b-32768" to 32768,
            "deepseek-r1-distill-llama-70b" to 128000,
            "qwen-qwq-32b" to 128000,
        )
    }
}
