/*
 * Connects the app's AI provider interface to the DeepSeek HTTP API: it checks keys, lists a fixed
 * set of models, streams chat completions and requests fill-in-the-middle code completions. The
 * API key is read from credential storage on every access, so each call sees the currently stored
 * value. chat translates messages and tools into one JSON request, posts it, then reads the
 * server-sent event stream line by line. It emits content chunks as they arrive and, on a finish
 * reason, the tool calls assembled from streamed fragments. Retryable HTTP statuses and network
 * failures are retried with backoff, but only while no content token has been emitted.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * DeepSeek AI provider implementation, including fill-in-the-middle completion.
 */
class DeepSeekProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
) : AIProvider {

    override val name: String = "DeepSeek"
    override val identifier: String = "deepseek"

    /**
     * All endpoints hang off this root: validation uses /models, chat uses /chat/completions and
     * fill-in-the-middle uses /beta/completions.
     */
    private val baseUrl = "https://api.deepseek.com/v1"
    /**
     * This one instance does every parse in this class, including tool-call arguments, which
     * AccumulatedToolCall receives as a parameter.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * This is a getter rather than a stored value, so a key saved or removed after construction is
     * picked up by the next call.
     */
    private val apiKey: String?
        get() = credentialStorage.get("deepseek_api_key")

    /**
     * Any non-empty stored key counts as available; no request is made here, so an invalid key
     * still reports true.
     */
    override suspend fun isAvailable(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * Checks the key passed in, not the stored one, by listing models; isTransient tells the
     * caller whether retrying may help, so 429 and 5xx are transient while 401, 403 and other
     * statuses are not.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key fails at once as a non-transient failure, without a network call.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // The whole request is bounded by VALIDATION_TIMEOUT_MS; on expiry withTimeout throws
            // TimeoutCancellationException, which the first catch handles.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models") {
                    bearerAuth(apiKey)
                }
                when (response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429 -> ValidationResult.Failure("HTTP 429 — try again shortly", isTransient = true)
                    in 500..599 -> ValidationResult.Failure(
                        "HTTP ${response.status.value} — try again shortly", isTransient = true
                    )
                    else -> ValidationResult.Failure(
                        "HTTP ${response.status.value}", isTransient = false
                    )
                }
            }
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so this check separates
            // this call's own timeout from cancellation of the caller, which must keep
            // propagating.
            if (e !is TimeoutCancellationException) throw e
            Logger.w("DeepSeekProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: Exception) {
            // Any other failure, such as a connection error, becomes a transient failure carrying
            // the exception message.
            Logger.w("DeepSeekProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    private companion object {
        /**
         * Ten seconds, used only by validateApiKey.
         */
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }

    /**
     * A static catalogue with no network call; chat looks models up here to decide whether tools
     * are sent, and deepseek-reasoner is the only entry built with supportsTools false.
     */
    override suspend fun listModels(): List<AIModel> = listOf(
        AIModel(
            id = "deepseek-chat",
            name = "DeepSeek-V3",
            provider = identifier,
            contextWindow = 128_000,
            capabilities = ModelCapabilities(
                contextWindowTokens = 128_000,
                supportsTools = true,
                supportsStreaming = true,
            )
        ),
        AIModel(
            id = "deepseek-v3",
            name = "DeepSeek-V3 (alias)",
            provider = identifier,
            contextWindow = 128_000,
            capabilities = ModelCapabilities(
                contextWindowTokens = 128_000,
                supportsTools = true,
                supportsStreaming = true,
            )
        ),
        AIModel(
            id = "deepseek-reasoner",
            name = "DeepSeek-R1",
            provider = identifier,
            contextWindow = 64_000,
            capabilities = ModelCapabilities(
                contextWindowTokens = 64_000,
                supportsTools = false,
                supportsStreaming = true,
            )
        ),
        AIModel(
            id = "deepseek-coder",
            name = "DeepSeek-Coder-V2",
            provider = identifier,
            contextWindow = 128_000,
            capabilities = ModelCapabilities(
                contextWindowTokens = 128_000,
                supportsTools = true,
                supportsStreaming = true,
            )
        ),
    )

    /**
     * Returns a cold flow: nothing is sent until it is collected, and each collection reads the
     * key again and repeats the whole request.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = flow {
        val key = apiKey
        // Thrown inside the flow, so the caller sees it when collecting rather than when calling
        // chat.
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // Reasoner mode adds the thinking header and makes the stream reader look for reasoning
        // text in each delta.
        val isReasoner = model == "deepseek-reasoner"
        val messagesJson = translateMessages(messages)

        // Only pass tools when listModels() reports the model as tool-capable;
        // otherwise warn the caller and proceed without tools.
        val toolsForModel = run {
            val m = listModels().firstOrNull { it.id == model }
            // A model id that listModels does not know defaults to tool support, so its tools are
            // still sent.
            val supportsTools = m?.supportsTools ?: true
            if (!supportsTools) {
                if (tools.isNotEmpty()) {
                    // The note goes out as an ordinary content chunk before any request, so it
                    // appears in the output text; it does not set emittedAnyTokens.
                    emit(ChatChunk(
                        "Note: model $model does not support tool calls; tools were ignored."))
                }
                emptyList()
            } else translateTools(tools)
        }

        // The body is built once and sent unchanged on every retry.
        val requestBody = buildJsonObject {
            put("model", model)
            put("messages", messagesJson)
            put("stream", true)
            if (toolsForModel.isNotEmpty()) {
                put("tools", JsonArray(toolsForModel))
            }
        }.toString()

        val promptJson = messagesJson.toString()
        // The estimate covers only the serialized messages, not the tools, and decides whether the
        // cache header is added below.
        val inputTokens = TokenEstimator.estimate(promptJson, model)

        // Retry on transient errors only before any tokens have been emitted.
        val retryableCodes = setOf(429, 500, 503)
        val backoffs = longArrayOf(1_000L, 2_000L, 4_000L)
        val maxAttempts = backoffs.size
        var attempt = 0
        // Set once a content token reaches the collector; from then on every failure is rethrown
        // instead of retried.
        var emittedAnyTokens = false

        while (true) {
            var shouldRetry = false
            // The delay is picked from the attempt index before trying: with maxAttempts 3,
            // attempt 0 waits 1000 ms before attempt 1 and attempt 1 waits 2000 ms before attempt
            // 2.
            val delayMs = backoffs[minOf(attempt, backoffs.size - 1)]
            try {
                // With preparePost plus execute the response stays open only inside the block, so
                // the body channel has to be read to the end there.
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(requestBody)
                    // Hint for prompt caching on large prompts
                    if (inputTokens > 2000) {
                        // Added only when the estimated prompt exceeds 2000 tokens.
                        header("X-DeepSeek-Cache-Control", "force-cache")
                    }
                    // For thinking mode models, enable thinking
                    if (isReasoner) {
                        header("X-DeepSeek-Thinking", "enabled")
                    }
                }.execute { response ->
                    if (response.status.value != 200) {
                        val body = response.bodyAsText()
                        // Prefers the structured error text; a body of another shape falls back to
                        // its first 200 characters.
                        val detail = parseDeepSeekErrorMessage(body)
                            ?: body.take(200)
                        val ex = ProviderError.BadResponse(
                            statusCode = response.status.value,
                            body = detail
                        )
                        val isRetryable = response.status.value in retryableCodes
                        // A retry needs a status of 429, 500 or 503, no content emitted yet, and
                        // an attempt left; for example a 503 on attempt 2 is thrown as
                        // BadResponse.
                        if (isRetryable && !emittedAnyTokens && attempt < maxAttempts - 1) {
                            // Leave the retry to the outer loop.
                            shouldRetry = true
                            // Returning from the block instead of throwing lets execute close the
                            // response normally before the loop waits.
                            return@execute
                        }
                        throw ex
                    }

                    // Tool-call fragments are merged by their stream index across all events of
                    // this one response; the map keeps first-seen order.
                    val accumulatedToolCalls = mutableMapOf<Int, AccumulatedToolCall>()
                    var thinking = ""
                    val channel = response.bodyAsChannel()
                    while (true) {
                        // Null marks the end of the body; lines that are not data lines, such as
                        // blank SSE separators, are skipped by the check below.
                        val raw = channel.readUTF8Line() ?: break
                        // The label lets an event with no choices or delta be skipped with
                        // return@forEach, moving on to the next line.
                        run forEach@{
                        // The [DONE] sentinel is ignored; reading stops only when the channel
                        // closes.
                        if (raw.startsWith("data: ") && raw != "data: [DONE]") {
                            val jsonStr = raw.removePrefix("data: ").trim()
                            try {
                                // An event that fails to parse, or whose fields have unexpected
                                // types, is dropped silently by the empty catch and reading
                                // continues.
                                val obj = json.parseToJsonElement(jsonStr).jsonObject
                                val choices = obj["choices"]?.jsonArray ?: return@forEach
                                val choice = choices.firstOrNull()?.jsonObject ?: return@forEach
                                val delta = choice["delta"]?.jsonObject ?: return@forEach

                                // Check for thinking content
                                if (isReasoner) {
                                    // reasoning_content is preferred, with text as the fallback; a
                                    // missing or non-string value gives null.
                                    val text = (delta["reasoning_content"] as? JsonPrimitive
                                        ?: delta["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                                    if (!text.isNullOrEmpty()) {
                                        thinking += text + "\n"
                                        // Reasoning text produces only an empty chunk and does not
                                        // set emittedAnyTokens, so a failure after reasoning alone
                                        // can still be retried.
                                        emit(ChatChunk(
                                            content = "",
                                            finishReason = null
                                        ))
                                    }
                                }

                                // Regular content
                                val content = (delta["content"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                                if (content != null && !content.isNullOrEmpty()) {
                                    emittedAnyTokens = true
                                    emit(ChatChunk(
                                        content = content,
                                        finishReason = null
                                    ))
                                }

                                // Tool calls
                                delta["tool_calls"]?.jsonArray?.forEach { tc ->
                                    val tcObj = tc.jsonObject
                                    // A fragment with no index is stored in slot 0.
                                    val index = tcObj["index"]?.jsonPrimitive?.int ?: 0
                                    val toolCall = accumulatedToolCalls.getOrPut(index) { AccumulatedToolCall() }
                                    // id, type and name overwrite earlier values when repeated,
                                    // while argument pieces are appended in arrival order, so
                                    // '{"a":' followed by '1}' becomes '{"a":1}'.
                                    tcObj["id"]?.jsonPrimitive?.content?.let { toolCall.id = it }
                                    tcObj["type"]?.jsonPrimitive?.content?.let { toolCall.type = it }
                                    tcObj["function"]?.jsonObject?.let { fn ->
                                        fn["name"]?.jsonPrimitive?.content?.let { toolCall.functionName = it }
                                        fn["arguments"]?.jsonPrimitive?.content?.let { toolCall.argumentsBuffer.append(it) }
                                    }
                                }

                                // Finish
                                (choice["finish_reason"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { reason ->
                                    val finalCalls = if (accumulatedToolCalls.isEmpty()) null
                                    else accumulatedToolCalls.values.map { it.toToolCallData(json) }

                                    // Any string finish_reason, such as stop or tool_calls, emits
                                    // a final empty chunk carrying all accumulated calls, or null
                                    // when none arrived.
                                    emit(ChatChunk(
                                        content = "",
                                        finishReason = reason,
                                        toolCalls = finalCalls
                                    ))
                                }
                            } catch (e: CancellationException) {
                                // Rethrown so the catch-all below cannot swallow cancellation of
                                // the collector.
                                throw e
                            } catch (_: Exception) {}
                        }
                        }
                    }
                }
            } catch (e: ProviderError) {
                // A BadResponse thrown from execute passes straight out here, so the generic
                // handler below never retries it.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Network / IO failure: retry only if nothing was emitted yet and attempts remain.
                if (emittedAnyTokens || attempt >= maxAttempts - 1) throw e
                shouldRetry = true
            }
            // Reached after a retryable status or an I/O failure; the [Retrying...] marker is a
            // content chunk but does not set emittedAnyTokens.
            if (shouldRetry && attempt < maxAttempts - 1) {
                attempt++
                emit(ChatChunk("[Retrying...]"))
                delay(delayMs)
                continue
            }
            // A stream that ends normally ends the flow, whether or not a finish reason arrived.
            return@flow
        }
    }

    /**
     * Fill-in-the-middle completion using DeepSeek's FIM API.
     */
    suspend fun fillInMiddle(
        prefix: String,
        suffix: String,
        model: String = "deepseek-coder"
    ): String {
        // A missing key gives an empty string instead of an error.
        val key = apiKey ?: return ""

        // A non-streaming request capped at 128 tokens; the model's text is meant to fit between
        // prefix, sent as prompt, and suffix.
        val requestBody = buildJsonObject {
            put("model", model)
            put("prompt", prefix)
            put("suffix", suffix)
            put("max_tokens", 128)
            put("stream", false)
        }.toString()

        // A non-200 status, an unparsable body, missing choices or text, and any network error all
        // give an empty string; only cancellation propagates.
        return try {
            httpClient.preparePost("$baseUrl/beta/completions") {
                contentType(ContentType.Application.Json)
                bearerAuth(key)
                setBody(requestBody)
            }.execute { response ->
                if (response.status.value == 200) {
                    val body = response.bodyAsText()
                    val obj = json.parseToJsonElement(body).jsonObject
                    obj["choices"]?.jsonArray
                        ?.firstOrNull()?.jsonObject
                        ?.get("text")?.jsonPrimitive?.content ?: ""
                } else {
                    ""
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Produces one JSON object per message, keeping the input order.
     */
    private fun translateMessages(messages: List<ChatMessage>): JsonArray {
        return buildJsonArray {
            for (msg in messages) {
                when (msg) {
                    is ChatMessage.System -> add(buildJsonObject {
                        put("role", "system")
                        put("content", msg.content)
                    })
                    is ChatMessage.User -> add(buildJsonObject {
                        put("role", "user")
                        put("content", msg.content)
                    })
                    is ChatMessage.Assistant -> add(buildJsonObject {
                        put("role", "assistant")
                        // Empty assistant content is left out rather than sent as an empty string,
                        // as for a turn that carries only tool calls.
                        if (msg.content.isNotEmpty()) put("content", msg.content)
                        // Only populate tool_calls when present; `id` is omitted when null.
                        msg.toolCalls?.let { calls ->
                            putJsonArray("tool_calls") {
                                for (call in calls) {
                                    add(buildJsonObject {
                                        call.id?.let { put("id", it) }
                                        put("type", "function")
                                        putJsonObject("function") {
                                            put("name", call.function.name)
                                            // Arguments are held as a JSON object but sent as its
                                            // serialized text, so {"q":"x"} goes out as a string
                                            // value.
                                            put("arguments", call.function.arguments.toString())
                                        }
                                    })
                                }
                            }
                        }
                    })
                    is ChatMessage.Tool -> add(buildJsonObject {
                        put("role", "tool")
                        put("content", msg.content)
                        // tool_call_id ties this result to the assistant call with the same id and
                        // is omitted when null.
                        msg.toolCallId?.let { put("tool_call_id", it) }
                    })
                }
            }
        }
    }

    /**
     * Builds an error message from a payload shaped like
     *   {"error": {"message": "...", "type": "...", "code": "..."}}
     * Returns null when the body is not that shape or yields no text.
     */
    internal fun parseDeepSeekErrorMessage(body: String): String? {
        return try {
            val parsed = json.parseToJsonElement(body)
            // jsonObject throws for a body that is not an object, and the catch turns that into
            // null, so chat falls back to the raw text.
            val obj = parsed.jsonObject
            val err = obj["error"]?.jsonObject ?: return null
            // A blank message is dropped, but type and code can still form a result: type
            // invalid_request and code 400 with no message give "[type=invalid_request]
            // [code=400]" after trim.
            val message = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val errType = err["type"]?.jsonPrimitive?.content
            val errCode = err["code"]?.jsonPrimitive?.content
            val pieces = buildString {
                if (message != null) append(message)
                if (errType != null) append(" [type=$errType]")
                if (errCode != null) append(" [code=$errCode]")
            }.trim()
            if (pieces.isEmpty()) null else pieces
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Wraps each definition in a function-type object, passing its parameters schema through as
     * given.
     */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> {
        return tools.map { tool ->
            buildJsonObject {
                put("type", "function")
                putJsonObject("function") {
                    put("name", tool.name)
                    put("description", tool.description)
                    put("parameters", tool.parameters)
                }
            }
        }
    }

    /**
     * Mutable collector for one streamed tool call; chat fills its fields across several events
     * and converts it once, when a finish reason arrives.
     */
    private class AccumulatedToolCall {
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        val argumentsBuffer = StringBuilder()

        fun toToolCallData(json: Json): ToolCallData {
            val raw = argumentsBuffer.toString()
            // Blank arguments, as for a call without parameters, become an empty object.
            val parsed: JsonObject = if (raw.isBlank()) {
                JsonObject(emptyMap())
            } else {
                try {
                    json.parseToJsonElement(raw).jsonObject
                } catch (_: Exception) {
                    // Invalid JSON, or JSON that is not an object, makes the code below return
                    // early with the first 2000 raw characters under _raw and malformedArguments
                    // set.
                    null
                }.let { it ?: run {
                    // Malformed JSON: keep the raw text with an error marker.
                    return ToolCallData(
                        id = id,
                        function = FunctionCallData(
                            name = functionName ?: "",
                            arguments = buildJsonObject {
                                put("_raw", raw.take(2000))
                                put("_error", "arguments JSON was malformed")
                            }
                        ),
                        malformedArguments = true
                    )
                } }
            }
            // A missing function name becomes an empty string, while id may stay null.
            return ToolCallData(
                id = id,
                function = FunctionCallData(
                    name = functionName ?: "",
                    arguments = parsed
                )
            )
        }
    }
}
