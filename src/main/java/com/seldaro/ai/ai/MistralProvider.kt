/*
 * Streams chat turns from Mistral's chat-completions endpoint and checks API keys against its
 * models endpoint, reading the key from credential storage on every use. Each turn builds one JSON
 * body from the app's messages and tools, then posts it in a loop that retries on transport errors
 * and on whatever retry request ChatResponseHandler stores in the shared Ref holders. Retries stop
 * once content has been emitted or the attempts run out, and the wait between them doubles each
 * time. AccumulatedToolCall gathers one streamed tool call's pieces and turns them into a
 * ToolCallData, marking the call when its argument text is not a JSON object.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Mistral provider. Implements [AIProvider] against Mistral's OpenAI-compatible
 * chat-completions API; the streamed response is handled by [ChatResponseHandler].
 */
class MistralProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    /** Sampling seed sent with every chat turn, or null for none. */
    val defaultSeed: Long? = null,
) : AIProvider {

    override val name: String = "Mistral"

    /**
     * Used as the provider key for registry lookups in listModels and as the provider field of
     * every model it returns.
     */
    override val identifier: String = "mistral"

    private val baseUrl = "https://api.mistral.ai/v1"

    /**
     * ignoreUnknownKeys lets response and error bodies carry fields this code does not model
     * without failing to parse; parseMistralErrorMessage reads error bodies with it.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * A getter rather than a stored value, so a key saved or removed after construction takes
     * effect on the next call.
     */
    private val storedApiKey: String?
        get() = credentialStorage.get("mistral_api_key")

    override suspend fun isAvailable(): Boolean = !storedApiKey.isNullOrEmpty()

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected locally as non-transient, with no network call.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            withTimeout(VALIDATION_TIMEOUT_MS) {
                // Any authenticated GET of the models list serves as the probe; only the status
                // code is read.
                val status = httpClient.prepareGet("$baseUrl/models") { bearerAuth(apiKey) }.execute().status.value
                when (status) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    // 429 and any 5xx count as transient so the caller may retry, for example 503
                    // gives "HTTP 503 — try again shortly"; any other code, such as 404, is a
                    // permanent failure.
                    429, in 500..599 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP $status", isTransient = false)
                }
            }
        } catch (e: CancellationException) {
            // withTimeout signals expiry with TimeoutCancellationException, which is a
            // CancellationException; only that case becomes a transient "Timed out" result, and
            // any other cancellation is rethrown so the caller's cancellation still propagates.
            if (e !is TimeoutCancellationException) throw e
            Logger.w("MistralProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: Exception) {
            // Other exceptions, such as connection failures, are logged and reported as transient
            // with their message.
            Logger.w("MistralProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /** The Mistral models the registry knows, with their registry capabilities. */
    override suspend fun listModels(): List<AIModel> =
        ModelRegistry.getByProvider(identifier).map { info ->
            AIModel(
                id = info.id,
                name = info.displayName,
                provider = identifier,
                contextWindow = info.contextWindowTokens,
                supportsTools = info.supportsTools,
                capabilities = ModelRegistry.capabilitiesFor(info.id),
            )
        }

    /**
     * The interface entry point hands the provider to emitChatChunks as receiver and carries no
     * seed.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = flow { emitChatChunks(this@MistralProvider, model, messages, tools) }

    /**
     * One streamed turn with an optional sampling [seed]. Retryable statuses (429, 5xx) and
     * transport failures are retried while no content has been emitted.
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        seed: Int?,
    ): Flow<ChatChunk> = flow {
        // Read once per collection of the flow, so a missing key throws before any request is
        // sent.
        val key = storedApiKey
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // Serialized once and reused for every retry, so all attempts send identical bytes.
        val body = buildJsonObject {
            put("model", model)
            put("messages", translateMessages(messages))
            put("stream", true)
            if (tools.isNotEmpty()) put("tools", JsonArray(translateTools(tools)))
            // random_seed is sent only when a seed is given; otherwise the server picks its own
            // sampling.
            if (seed != null) put("random_seed", seed)
        }.toString()

        val retryableStatuses = setOf(429, 500, 502, 503, 504)
        val maxAttempts = 3
        // These Ref holders are passed into ChatResponseHandler by reference, so the loop sees any
        // value the handler stores in them across attempts.
        val attempt = Ref.IntRef()
        val emittedContent = Ref.BooleanRef()
        while (true) {
            // A new holder each pass starts false, so unless this attempt asks for a retry the
            // check below ends the flow.
            val shouldRetry = Ref.BooleanRef()
            // Doubles with each attempt: attempt 0 waits 1000 ms, attempt 1 waits 2000 ms.
            val retryDelayMs = Ref.LongRef().apply { element = BASE_RETRY_DELAY_MS shl attempt.element }
            try {
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(key)
                    setBody(body)
                }.execute { response ->
                    ChatResponseHandler(
                        this@MistralProvider, retryableStatuses, attempt, maxAttempts,
                        retryDelayMs, shouldRetry, this@flow, emittedContent,
                    )(response)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown at once and never retried.
                throw e
            } catch (e: ProviderError) {
                // ProviderError, such as MissingApiKey, is already a final outcome and is rethrown
                // without retry.
                throw e
            } catch (e: Exception) {
                // Partial output cannot be re-streamed, so only a failure before any content retries.
                if (emittedContent.element || attempt.element >= maxAttempts - 1) throw e
                // With maxAttempts 3, exceptions on attempts 0 and 1 retry and one on attempt 2 is
                // thrown.
                shouldRetry.element = true
            }
            if (!shouldRetry.element) return@flow
            // The marker chunk after this goes to the collector before the wait, so the UI can
            // show that the turn is retrying.
            attempt.element++
            emit(ChatChunk(content = "[Retrying...]"))
            delay(retryDelayMs.element)
        }
    }

    /**
     * The inner message of a Mistral error body (`{"message": "..."}` or
     * `{"error": {"message": "..."}}`), or null when the body has none.
     */
    fun parseMistralErrorMessage(body: String): String? = try {
        // A body that is not a JSON object fails here and falls through to the catch.
        val root = json.parseToJsonElement(body).jsonObject
        // A nested error object wins; if "error" is absent or is not an object, the top-level
        // "message" is read instead. For {"error":{"message":"x"}} the result is "x".
        val error = root["error"] as? JsonObject
        ((error ?: root)["message"])?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        // Unparseable bodies and non-string message values give null, so callers fall back to
        // their own text.
        null
    }

    private fun translateMessages(messages: List<ChatMessage>): JsonArray = buildJsonArray {
        for (msg in messages) {
            add(
                buildJsonObject {
                    // The role string comes from the message itself; the branches below add only
                    // the fields each kind carries.
                    put("role", msg.role)
                    when (msg) {
                        is ChatMessage.System -> put("content", msg.content)
                        is ChatMessage.User -> put("content", msg.content)
                        is ChatMessage.Assistant -> {
                            put("content", msg.content)
                            // tool_calls is written only when the assistant message has a list, so
                            // plain replies send no empty array.
                            msg.toolCalls?.let { calls ->
                                put(
                                    "tool_calls",
                                    buildJsonArray {
                                        for (tc in calls) {
                                            add(
                                                buildJsonObject {
                                                    // A null id is left out rather than sent as JSON
                                                    // null.
                                                    tc.id?.let { put("id", it) }
                                                    put("type", "function")
                                                    put(
                                                        "function",
                                                        buildJsonObject {
                                                            put("name", tc.function.name)
                                                            // Arguments go out as JSON text inside a string, as
                                                            // the OpenAI-compatible format expects, not as a
                                                            // nested object.
                                                            put("arguments", tc.function.arguments.toString())
                                                        },
                                                    )
                                                },
                                            )
                                        }
                                    },
                                )
                            }
                        }
                        is ChatMessage.Tool -> {
                            put("content", msg.content)
                            // tool_call_id and name are added only when present, linking the
                            // result back to the call it answers.
                            msg.toolCallId?.let { put("tool_call_id", it) }
                            msg.toolName?.let { put("name", it) }
                        }
                    }
                },
            )
        }
    }

    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> = tools.map { tool ->
        buildJsonObject {
            put("type", "function")
            put(
                "function",
                buildJsonObject {
                    put("name", tool.name)
                    put("description", tool.description)
                    // The tool's parameters element is sent unchanged as its JSON schema.
                    put("parameters", tool.parameters)
                },
            )
        }
    }

    /** One tool call assembled from streamed fragments. */
    class AccumulatedToolCall {
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        /**
         * Argument fragments are appended in arrival order and parsed only once, in
         * toToolCallData.
         */
        val argumentsBuffer = StringBuilder()

        fun toToolCallData(json: Json): ToolCallData {
            val raw = argumentsBuffer.toString()
            // No argument text at all counts as a call with an empty argument object, not as
            // malformed.
            val args: JsonObject? = if (raw.isBlank()) {
                JsonObject(emptyMap())
            } else {
                try {
                    json.parseToJsonElement(raw).jsonObject
                } catch (_: Exception) {
                    // Both broken JSON and valid JSON that is not an object, such as an array,
                    // land here and yield null.
                    null
                }
            }
            // A missing function name becomes the empty string so a ToolCallData can still be
            // built.
            if (args != null) return ToolCallData(id = id, function = FunctionCallData(functionName ?: "", args))
            // Malformed JSON keeps the raw text with an error marker.
            val marked = buildJsonObject {
                // Only the first 2000 characters of the raw text are kept, so a huge broken
                // payload stays bounded.
                put("_raw", raw.take(2000))
                put("_error", "arguments JSON was malformed")
            }
            // malformedArguments lets later code tell this marked object apart from arguments the
            // model really sent.
            return ToolCallData(id = id, function = FunctionCallData(functionName ?: "", marked), malformedArguments = true)
        }
    }

    private companion object {
        const val VALIDATION_TIMEOUT_MS = 10_000L
        /**
         * Base of the retry backoff; it is shifted left by the attempt number.
         */
        const val BASE_RETRY_DELAY_MS = 1_000L
    }
}
