/*
 * Wraps the OpenAI REST endpoints behind the app's AIProvider and ImageGenerator interfaces, using
 * the API key held in CredentialStorage. The public chat overload picks a path per model.
 * Image-generation models go to imageGenerationChunks. Other models go through the four-argument
 * chat, which builds one request body, streams server-sent events and turns them into ChatChunk
 * values, retrying throttled or failed attempts while nothing has been emitted yet.
 * translateMessages and translateTools turn the app's message and tool types into the API's JSON,
 * and AccumulatedToolCall rebuilds tool calls that arrive in fragments. Model capabilities come
 * from ModelRegistry, with local defaults when a model is not listed there.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OpenAI AIProvider implementation targeting the Chat Completions API.
 * Supports tool calling, streaming SSE responses, retry with backoff for
 * throttle and transient errors, and image generation via images/generations.
 *
 * Authentication:
 *  API key stored in the platform-scoped CredentialStorage.
 */
class OpenAIProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage
) : AIProvider, ImageGenerator {
    override val name: String = "OpenAI"
    /**
     * Stamped as the provider field of every AIModel that listModels returns.
     */
    override val identifier: String = "openai"

    /**
     * Every endpoint in the class (models, chat/completions, images/generations) is built from
     * this base.
     */
    private val baseUrl = "https://api.openai.com/v1"

    /**
     * One shared parser is used for stream chunks, error bodies, image responses and, passed in,
     * for tool-call arguments.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Fallback list, so these ids count as audio-capable even when ModelRegistry does not flag
     * them.
     */
    private val audioCapableModels: Set<String> = setOf(
        "gpt-4o-audio-preview",
        "gpt-4o-mini-audio-preview"
    )

    /**
     * A getter with no backing field, so storage is read again on every access and a changed key
     * takes effect on the next request without rebuilding the provider.
     */
    private val apiKey: String?
        get() = credentialStorage.get("openai_api_key")

    /**
     * Checks only that a key is stored; an empty string counts as missing, and the key is not
     * checked against the server.
     */
    override suspend fun isAvailable(): Boolean =
        !apiKey.isNullOrEmpty()

    /**
     * Checks the key passed in, not the stored one, with an authenticated GET on /models, and maps
     * the outcome to a ValidationResult whose transient flag tells the caller whether retrying
     * could help.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected locally with no network call and is marked non-transient.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", false)
        return try {
            // The limit covers the whole request, connect and response included.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models") {
                    bearerAuth(apiKey)
                }
                // 200 means accepted; 401/403 mean the key itself is bad; any other status is a
                // non-transient failure carrying the code, unless it matches the transient case
                // below.
                when (response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", false)
                    // 429 and 5xx are reported as transient failures.
                    429, in 500..599 -> ValidationResult.Failure("HTTP ${response.status.value} — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP ${response.status.value}", isTransient = false)
                }
            }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // This catch must stay before the CancellationException catch:
            // TimeoutCancellationException is a subclass, so in the other order a timeout would be
            // rethrown instead of reported as a transient failure.
            Logger.w("OpenAIProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Any other cancellation comes from the caller's scope, so it is rethrown to keep
            // coroutine cancellation working instead of being turned into a result.
            throw e
        } catch (e: Exception) {
            Logger.w("OpenAIProvider", "validateApiKey failed: ${e.message}", e)
            // Other exceptions, such as network I/O errors, are treated as transient; when the
            // exception has no message, a fixed text is used.
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * A fixed list, not fetched from the API. Context windows come from the arguments here, while
     * the tool flags and capabilities of most entries may come from ModelRegistry through
     * openAiModel.
     */
    override suspend fun listModels(): List<AIModel> = listOf(
        openAiModel("gpt-4o", "GPT-4o", 128_000),
        openAiModel("gpt-4o-mini", "GPT-4o Mini", 128_000),
        openAiModel("gpt-4.1-nano", "GPT-4.1 Nano", 1_047_576),
        AIModel(
            id = "gpt-4o-audio-preview",
            name = "GPT-4o Audio Preview",
            provider = identifier,
            contextWindow = 128_000,
            supportsTools = true,
            capabilities = ModelCapabilities(128_000, true, false, supportsAudio = true)
        ),
        openAiModel("o1", "o1", 200_000),
        openAiModel("o3-mini", "o3 Mini", 200_000),
        openAiModel("o3", "o3", 200_000)
    )

    /**
     * Builds an AIModel whose contextWindow always uses the given length, even when the registry
     * supplies its own capabilities.
     */
    private fun openAiModel(id: String, displayName: String, contextLength: Int): AIModel {
        // When the model is not in the registry, tools default to supported.
        val info = ModelRegistry.get(id)
        val registryCaps = ModelRegistry.capabilitiesFor(id)
        // Without registry capabilities, the fallback is ModelCapabilities(contextLength, true,
        // false).
        return AIModel(
            id = id,
            name = displayName,
            provider = identifier,
            contextWindow = contextLength,
            supportsTools = info?.supportsTools ?: true,
            capabilities = registryCaps ?: ModelCapabilities(contextLength, true, false)
        )
    }

    /**
     * Per-model vision capability lookup.
     *
     * Driven by [ModelRegistry] (supportsVision column). If the model isn't in
     * the registry, default to false.
     */
    private fun modelSupportsVision(model: String): Boolean =
        ModelRegistry.get(model)?.supportsVision ?: false

    /**
     * Per-model audio capability lookup. Driven by [ModelRegistry] (supportsAudio
     * column); models in [audioCapableModels] are also accepted.
     */
    private fun modelSupportsAudio(model: String): Boolean =
        ModelRegistry.get(model)?.supportsAudio == true || model in audioCapableModels

    /** Maps a MIME media type to the OpenAI `input_audio.format` token (wav/mp3). */
    private fun openAiAudioFormat(mediaType: String): String = when (mediaType.lowercase()) {
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/wav", "audio/wave", "audio/x-wav" -> "wav"
        else -> mediaType.substringAfter('/', mediaType)
    }

    /**
     * Routes a request by registry entry: image-generation models leave the chat path, models
     * marked as lacking tools have them removed, and all others go straight to the streaming
     * overload with no response format.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> {
        val info = ModelRegistry.get(model)
        // Image-generation models branch away from chat/completions entirely.
        if (info?.supportsImageGeneration == true) {
            // Tools are ignored on this path; only the messages and the model reach image
            // generation.
            return imageGenerationFlow(model, messages)
        }
        // If the registry entry explicitly declares supportsTools=false, drop the
        // tools array and prepend a note to the stream. Unknown models keep their tools.
        val supportsTools = info?.supportsTools ?: true
        // Tools are dropped only when some were requested and the registry says false; a model
        // missing from the registry keeps them.
        val effectiveTools = if (tools.isNotEmpty() && !supportsTools) emptyList() else tools
        // The flow is cold, so no request is made until the returned flow is collected.
        val innerFlow = chat(model, messages, effectiveTools, responseFormat = null)
        // Equal sizes mean nothing was dropped. For example, an empty tools list gives 0 == 0, and
        // the inner flow is returned unwrapped even for a model without tool support.
        if (effectiveTools.size == tools.size) return innerFlow
        // The warning is logged when chat is called, not when the flow is collected.
        Logger.w(
            "OpenAIProvider",
            "Model '$model' does not support tools (per ModelRegistry); dropping ${tools.size} tool definition(s) for this request."
        )
        // The notice chunk is always emitted first, then every chunk of the inner flow is
        // forwarded unchanged.
        return flow {
            emit(
                ChatChunk(
                    "_[System: This model ($model) does not support application tools. The workflow continued without them.]_\n\n"
                )
            )
            innerFlow.collect { emit(it) }
        }
    }

    /**
     * A rough estimate of about four characters per token, counted over message text, tool-call
     * names with their serialized arguments, and tool names.
     */
    fun estimateTokens(messages: List<ChatMessage>): Int {
        var totalChars = 0
        for (msg in messages) {
            when (msg) {
                is ChatMessage.System -> totalChars += msg.content.length
                is ChatMessage.User -> totalChars += msg.content.length
                is ChatMessage.Assistant -> {
                    totalChars += msg.content.length
                    // Arguments are measured as their JSON text, so keys, quotes and braces all
                    // count toward the total.
                    msg.toolCalls?.forEach { tc ->
                        totalChars += tc.function.name.length + tc.function.arguments.toString().length
                    }
                }
                is ChatMessage.Tool -> {
                    totalChars += msg.content.length
                    // A missing toolName adds 0.
                    totalChars += (msg.toolName?.length ?: 0)
                }
            }
        }
        // Integer division truncates. For example, 10 system characters plus 30 user characters
        // give 40 / 4 = 10 tokens, and a 7-character total gives 1.
        return totalChars / 4
    }

    /**
     * Send a chat completion request and stream the response.
     *
     * @param model Model identifier (e.g., "gpt-4o")
     * @param messages Conversation messages
     * @param tools Tool definitions for function calling
     * @param responseFormat Optional JSON schema as a string; when non-null, requests JSON output
     *  (`json_schema` if it parses as a JSON object, otherwise `json_object`)
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        responseFormat: String?
    ): Flow<ChatChunk> = flow {
        // Read inside the flow builder, so the key is fetched when the flow is collected, and a
        // missing key surfaces as an exception to the collector.
        val apiKey = this@OpenAIProvider.apiKey
        if (apiKey.isNullOrEmpty()) {
            throw ProviderError.MissingApiKey
        }

        // Whether vision and audio are allowed is decided per model; disallowed media is dropped
        // from user turns rather than sent.
        val messagesArray = translateMessages(messages, modelSupportsVision(model), modelSupportsAudio(model))
        // An empty tools list yields an empty list, so the tools key is left out below.
        val toolsList = translateTools(tools)

        // Built once, outside the retry loop, so every attempt sends the same body.
        val bodyJson = buildJsonObject {
            put("model", model)
            put("messages", messagesArray)
            // Streaming is always requested; the response is read as server-sent events below.
            put("stream", true)
            if (toolsList.isNotEmpty()) {
                put("tools", JsonArray(toolsList))
            }
            // A responseFormat that parses as a JSON object is wrapped as a json_schema
            // response format; anything else falls back to plain json_object mode.
            if (responseFormat != null) {
                // Both invalid JSON and valid JSON that is not an object give null. For example,
                // "{\"type\":\"object\"}" becomes a json_schema format, while "[1]" or "yes" falls
                // back to json_object.
                val schema = runCatching { json.parseToJsonElement(responseFormat).jsonObject }.getOrNull()
                if (schema != null) {
                    put("response_format", buildJsonObject {
                        put("type", "json_schema")
                        put("json_schema", buildJsonObject {
                            // Every schema request is sent under the fixed name "response".
                            put("name", "response")
                            put("schema", schema)
                        })
                    })
                } else {
                    put("response_format", buildJsonObject {
                        put("type", "json_object")
                    })
                }
            }
        }

        // Retry logic for throttle errors with exponential backoff
        val throttleStatusCodes = setOf(429, 500, 503)
        // The delay for a retry is picked by the attempt index: a failure on attempt 0 waits 1000
        // ms and a failure on attempt 1 waits 2000 ms. A failure on attempt 2 is not retried.
        val backoffDelaysMs = longArrayOf(1000L, 2000L, 4000L)
        // At most three HTTP requests per collection of this flow.
        val maxAttempts = 3
        // Counts retries already taken; it starts at 0 and rises by one before each new attempt.
        var attempt = 0
        // Declared outside the loop so it survives retries. It is set before anything is emitted
        // to the collector, so an attempt that only accumulated tool-call fragments can still be
        // retried.
        var emittedAnyChunk = false

        // Each pass is one HTTP attempt. The loop ends by returning after an attempt that is not
        // retried, or by a thrown exception.
        while (true) {
            // Reset on every pass; set either by a retryable status inside execute or by the
            // generic exception handler.
            var shouldRetry = false
            // minOf clamps the index to the last array slot, so a larger attempt count cannot go
            // out of bounds.
            val delayMs = backoffDelaysMs[minOf(attempt, backoffDelaysMs.size - 1)]

            try {
                // Accumulator for tool call deltas
                val accumulatedToolCalls = mutableMapOf<Int, AccumulatedToolCall>()

                // With preparePost plus execute, the body is streamed inside the block instead of
                // being buffered first; the response is only valid until the block returns.
                httpClient.preparePost("$baseUrl/chat/completions") {
                    contentType(ContentType.Application.Json)
                    bearerAuth(apiKey)
                    setBody(bodyJson.toString())
                    timeout {
                        // Limits the gap between socket reads, not the total duration, so a long
                        // stream that keeps sending data is not cut off.
                        socketTimeoutMillis = 120_000L
                    }
                }.execute { response ->
                    val statusCode = response.status.value
                    // Any status other than 200 either schedules a retry or throws; the stream is
                    // read only on 200.
                    if (statusCode != 200) {
                        // For example, a 429 on attempt 0 or 1 is retried, while a 429 on attempt
                        // 2, or a 400 on any attempt, throws BadResponse with the parsed error
                        // message or a fixed text.
                        if (attempt < maxAttempts - 1 && statusCode in throttleStatusCodes) {
                            shouldRetry = true
                            // Leaves only the execute lambda without reading the body; the retry
                            // itself happens after the try block.
                            return@execute
                        }
                        // Surface OpenAI's error.message when the body carries one.
                        throw ProviderError.BadResponse(
                            statusCode,
                            parseOpenAiErrorMessage(response.bodyAsText())
                                ?: "OpenAI chat/completions returned HTTP $statusCode"
                        )
                    }

                    // The stream is read as UTF-8 lines until the channel closes or a terminal
                    // event is seen.
                    val channel = response.bodyAsChannel()
                    while (!channel.isClosedForRead) {
                        // A null line means end of input.
                        val line = channel.readUTF8Line() ?: break
                        // Blank lines separate events, and lines without the "data: " prefix are
                        // skipped, so only data payloads are parsed.
                        if (line.isEmpty()) continue
                        if (!line.startsWith("data: ")) continue

                        val data = line.removePrefix("data: ")
                        // "[DONE]" is the stream's end marker: accumulated tool calls are flushed,
                        // then a done chunk is sent.
                        if (data == "[DONE]") {
                            // Marked before emitting, so a failure during these emissions is not
                            // retried.
                            emittedAnyChunk = true
                            // Emit accumulated tool calls so the turn loop can execute them
                            for ((_, tc) in accumulatedToolCalls.toSortedMap()) {
                                // toSortedMap orders calls by their stream index, whatever order
                                // their fragments arrived in; each call goes out in its own chunk.
                                emit(ChatChunk(toolCalls = listOf(tc.toToolCallData(json))))
                            }
                            // Terminal stop chunk; empty content so it doesn't add to streamed text.
                            emit(ChatChunk(done = true, finishReason = "stop"))
                            // Returning here leaves shouldRetry false, so the loop below ends the
                            // flow.
                            return@execute
                        }

                        // A payload that is not a JSON object throws here; the generic handler
                        // below retries it only if nothing has been emitted yet.
                        val chunkJson = json.parseToJsonElement(data).jsonObject
                        // Only the first choice is read; any other choices are ignored.
                        val delta = chunkJson["choices"]?.jsonArray
                            ?.firstOrNull()?.jsonObject
                            ?.get("delta")?.jsonObject

                        if (delta != null) {
                            // Handle text content delta
                            val content = delta["content"]?.jsonPrimitive?.contentOrNull
                            // Null or empty content produces no chunk, so the collector never
                            // receives empty text deltas.
                            if (!content.isNullOrEmpty()) {
                                // Set before emit, so an exception thrown by the collector or any
                                // later error is not retried, which would repeat text.
                                emittedAnyChunk = true
                                emit(ChatChunk(content, done = false))
                            }

                            // Handle tool_calls delta — accumulate arguments
                            val toolCallDeltas = delta["tool_calls"]?.jsonArray
                            if (toolCallDeltas != null) {
                                for (tcDelta in toolCallDeltas) {
                                    val tcObj = tcDelta.jsonObject
                                    // Fragments are grouped by index; a fragment without an index
                                    // joins the call at index 0.
                                    val index = tcObj["index"]?.jsonPrimitive?.intOrNull ?: 0
                                    // The first fragment for an index creates its accumulator, and
                                    // later fragments with that index update it.
                                    val acc = accumulatedToolCalls.getOrPut(index) { AccumulatedToolCall(responseIndex = index) }

                                    // id (first chunk only)
                                    tcObj["id"]?.jsonPrimitive?.contentOrNull?.let { acc.id = it }

                                    // type (first chunk only)
                                    tcObj["type"]?.jsonPrimitive?.contentOrNull?.let { acc.type = it }

                                    // function name + arguments delta
                                    val fn = tcObj["function"]?.jsonObject
                                    if (fn != null) {
                                        // The name is replaced, while argument pieces are appended
                                        // in arrival order. For example, the pieces {"a" and :1}
                                        // combine into {"a":1}.
                                        fn["name"]?.jsonPrimitive?.contentOrNull?.let { acc.functionName = it }
                                        fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { acc.argumentsBuffer.append(it) }
                                    }
                                }
                            }
                        }

                        // Check finish_reason
                        val finishReason = chunkJson["choices"]?.jsonArray?.firstOrNull()
                            ?.jsonObject?.get("finish_reason")?.jsonPrimitive?.contentOrNull
                        // A "stop" finish reason ends the attempt just like [DONE]. Other finish
                        // reasons, such as "tool_calls", keep reading until [DONE] flushes the
                        // calls.
                        if (finishReason == "stop") {
                            emittedAnyChunk = true
                            // Emit any accumulated tool calls
                            for ((_, tc) in accumulatedToolCalls.toSortedMap()) {
                                emit(ChatChunk(toolCalls = listOf(tc.toToolCallData(json))))
                            }
                            // Terminal stop chunk, as in the [DONE] branch above.
                            emit(ChatChunk(done = true, finishReason = "stop"))
                            return@execute
                        }
                    }
                }
            } catch (error: ProviderError) {
                // Provider errors, including BadResponse for a non-retryable status, propagate at
                // once without a retry.
                throw error
            } catch (error: Exception) {
                // Never retry once text has been streamed to the collector.
                if (emittedAnyChunk) throw error
                // On the third attempt, any other exception propagates.
                if (attempt >= maxAttempts - 1) throw error
                // For example, an I/O error on attempt 0 before any output leads to a retry after
                // 1000 ms.
                shouldRetry = true
            }

            // The "[Retrying...]" notice reaches the collector as ordinary content text, and it
            // does not set emittedAnyChunk.
            if (shouldRetry && attempt < maxAttempts - 1) {
                attempt++
                emit(ChatChunk("[Retrying...]"))
                delay(delayMs)
                // Restarts the loop with the same request body and a fresh tool-call accumulator.
                continue
            }

            // Success — return
            return@flow
        }
    }

    /** Accumulates partial tool call deltas during streaming. */
    private class AccumulatedToolCall(val responseIndex: Int = 0) {
        /**
         * Stays null if no fragment carried an id; it is passed through as ToolCallData.id
         * unchanged.
         */
        var id: String? = null
        var type: String? = null
        var functionName: String? = null
        /**
         * Collects the raw argument fragments in order; it is parsed only once, in toToolCallData.
         */
        val argumentsBuffer = StringBuilder()

        /**
         * Turns the collected fragments into a ToolCallData. Unparseable arguments do not throw;
         * they produce a flagged envelope, so the caller can see the bad input.
         */
        fun toToolCallData(json: Json): ToolCallData {
            val argsStr = argumentsBuffer.toString()
            // Blank or whitespace-only arguments become {}, so a tool with no parameters gets an
            // empty object.
            val argsObj: JsonObject? = if (argsStr.isBlank()) {
                // Legitimate no-arg tool call — empty object is correct.
                JsonObject(emptyMap())
            } else {
                try {
                    // Valid JSON that is not an object, such as [] or 42, fails here as well and
                    // is treated as malformed.
                    json.parseToJsonElement(argsStr).jsonObject
                } catch (_: Exception) {
                    null
                }
            }
            // A missing function name becomes an empty string on both paths.
            return if (argsObj != null) {
                ToolCallData(
                    id = this.id,
                    function = FunctionCallData(
                        name = this.functionName ?: "",
                        arguments = argsObj
                    )
                )
            } else {
                // Malformed arguments — surface a sentinel envelope flagged as malformed
                // instead of dispatching with empty args.
                ToolCallData(
                    id = this.id,
                    function = FunctionCallData(
                        name = this.functionName ?: "",
                        arguments = buildJsonObject {
                            // The raw text is cut to at most 2000 characters, so a huge bad
                            // payload stays small inside the envelope.
                            put("_raw", argsStr.take(2000))
                            // The underscore keys mark this as a synthetic envelope, alongside
                            // malformedArguments = true.
                            put("_error", "arguments JSON was malformed")
                        }
                    ),
                    malformedArguments = true
                )
            }
        }
    }

    /**
     * The same presence-only check as isAvailable.
     */
    override suspend fun canGenerateImages(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * A single non-streaming request with no retry and no per-request timeout; failures surface as
     * ProviderError.
     */
    override suspend fun generateImage(prompt: String, model: String): GeneratedMedia {
        val apiKey = this@OpenAIProvider.apiKey
        if (apiKey.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // Always asks for one image, and only the first entry of the response is read.
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("n", 1)
        }.toString()

        val response = httpClient.post("$baseUrl/images/generations") {
            contentType(ContentType.Application.Json)
            bearerAuth(apiKey)
            setBody(body)
        }
        val status = response.status.value
        // The body is read before the status check so that it is available for the error text.
        val responseBody = response.bodyAsText()
        // When the body has no standard error object, the whole raw body becomes the error
        // message.
        if (status != 200) {
            throw ProviderError.BadResponse(
                status,
                parseOpenAiErrorMessage(responseBody) ?: responseBody
            )
        }

        // runCatching turns invalid JSON, a missing or empty data array, or a non-object first
        // entry into a null result, which then throws InvalidResponseFormat.
        val first = runCatching {
            json.parseToJsonElement(responseBody).jsonObject["data"]
                ?.jsonArray
                ?.firstOrNull()?.jsonObject
        }.getOrNull() ?: throw ProviderError.InvalidResponseFormat
        // Either base64 data or a URL is enough; only when both are absent does the response count
        // as invalid.
        val base64 = first["b64_json"]?.jsonPrimitive?.content
        val urlString = first["url"]?.jsonPrimitive?.content
        if (base64 == null && urlString == null) throw ProviderError.InvalidResponseFormat
        // The media type is always reported as image/png, whatever the server returned; one of
        // base64 or the URL may be null.
        return GeneratedMedia(MediaKind.IMAGE, "image/png", base64, urlString)
    }

    /**
     * A cold flow: imageGenerationChunks runs with this provider and the model each time the flow
     * is collected, and emits through this flow's collector.
     */
    private fun imageGenerationFlow(model: String, messages: List<ChatMessage>): Flow<ChatChunk> =
        flow { imageGenerationChunks(messages, this@OpenAIProvider, model) }

    /**
     * Convert tool definitions to the OpenAI tools array format.
     */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> = tools.map { tool ->
        buildJsonObject {
            // Each tool is wrapped in the function-tool envelope; its parameters JSON is passed
            // through unchanged.
            put("type", "function")
            put("function", buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                put("parameters", tool.parameters)
            })
        }
    }

    /**
     * Extracts a human-readable `error.message` from an OpenAI error body, if the
     * body matches the standard `{"error": {"message": "...", "type": "...", ...}}`
     * shape, with ` [type=...]` and ` [code=...]` appended when present. Returns null
     * when the body is empty, non-JSON, or doesn't carry an `error` object — callers
     * should fall back to the full body in that case.
     */
    private fun parseOpenAiErrorMessage(body: String): String? {
        return try {
            // A body without an error object returns null at once. An error value that is not an
            // object throws at jsonObject and ends in the catch below.
            val errorObj = json.parseToJsonElement(body).jsonObject["error"]?.jsonObject
                ?: return null
            // A blank message is treated as absent, so the type and code can still form the text.
            val message = errorObj["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val type = errorObj["type"]?.jsonPrimitive?.content
            val code = errorObj["code"]?.jsonPrimitive?.content
            // For example, message "Rate limit", type "requests" and no code give "Rate limit
            // [type=requests]"; with only a type, trimming gives "[type=requests]", and with no
            // fields the result is null.
            buildString {
                if (message != null) append(message)
                if (type != null) append(" [type=$type]")
                if (code != null) append(" [code=$code]")
            }.trim().takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null // Body isn't JSON or doesn't have the standard error shape.
        }
    }

    /**
     * Converts app messages to chat/completions JSON in their original order. Media the model
     * cannot take is dropped here, and tool-call arguments are turned back into strings.
     */
    private fun translateMessages(
        messages: List<ChatMessage>,
        visionEnabled: Boolean = true,
        audioEnabled: Boolean = false
    ): JsonArray {
        return buildJsonArray {
            for (msg in messages) {
                when (msg) {
                    is ChatMessage.System -> {
                        add(buildJsonObject {
                            put("role", "system")
                            put("content", msg.content)
                        })
                    }
                    is ChatMessage.User -> {
                        // Effective image set for this turn: explicit images plus IMAGE
                        // attachments carrying base64 data; all dropped when vision is
                        // disabled for this model.
                        val effectiveImages: List<ImageContent> = if (visionEnabled) {
                            // Explicit images come first, then IMAGE attachments in order.
                            // Attachments without base64 data, such as URL-only ones, are skipped.
                            msg.images + msg.attachments
                                .filter { it.kind == MediaKind.IMAGE && it.base64 != null }
                                .map { ImageContent(it.mediaType, it.base64!!) }
                        } else emptyList()

                        // Audio is sent only when the model allows it, and only for attachments
                        // that carry base64 data.
                        val effectiveAudio: List<MediaAttachment> = if (audioEnabled) {
                            msg.attachments.filter {
                                it.kind == MediaKind.AUDIO && it.base64 != null
                            }
                        } else emptyList()

                        add(buildJsonObject {
                            put("role", "user")

                            // With no usable media, content is a plain string, even when the
                            // message had attachments that were all filtered out.
                            if (effectiveImages.isEmpty() && effectiveAudio.isEmpty()) {
                                // Plain text - use simple string content
                                put("content", msg.content)
                            } else {
                                // OpenAI multimodal format: array of content blocks
                                put("content", buildJsonArray {
                                    // Emit content block only when non-empty
                                    if (msg.content.isNotEmpty()) {
                                        // Empty text produces no text block, so a media-only
                                        // message sends an array of media blocks only.
                                        add(buildJsonObject {
                                            put("type", "text")
                                            put("text", msg.content)
                                        })
                                    }
                                    // Image blocks (explicit images + image attachments)
                                    for (img in effectiveImages) {
                                        add(buildJsonObject {
                                            put("type", "image_url")
                                            put("image_url", buildJsonObject {
                                                // Images are sent inline as a base64 data URL, never
                                                // by remote link.
                                                put("url", "data:${img.mediaType};base64,${img.base64}")
                                            })
                                        })
                                    }
                                    // Audio blocks in the OpenAI `input_audio` shape.
                                    for (att in effectiveAudio) {
                                        add(buildJsonObject {
                                            put("type", "input_audio")
                                            put("input_audio", buildJsonObject {
                                                // Non-null because the filter above keeps only audio
                                                // attachments that have base64 data.
                                                put("data", att.base64!!)
                                                // For example, "audio/x-wav" becomes wav and
                                                // "audio/mpeg" becomes mp3, "audio/ogg" passes
                                                // through as ogg, and a value without a slash, such
                                                // as "mp3", is used as is.
                                                put("format", openAiAudioFormat(att.mediaType))
                                            })
                                        })
                                    }
                                })
                            }
                        })
                    }
                    is ChatMessage.Assistant -> {
                        add(buildJsonObject {
                            put("role", "assistant")
                            // Empty text leaves the content key out, as with an assistant turn
                            // that only carries tool calls.
                            if (msg.content.isNotEmpty()) {
                                put("content", msg.content)
                            }
                            // The tool_calls key is omitted when toolCalls is null, while an empty
                            // list sends an empty array.
                            msg.toolCalls?.let { calls ->
                                put("tool_calls", buildJsonArray {
                                    for (call in calls) {
                                        add(buildJsonObject {
                                            // A call without an id is sent without the id key.
                                            call.id?.let { put("id", it) }
                                            put("type", "function")
                                            put("function", buildJsonObject {
                                                put("name", call.function.name)
                                                // The arguments object goes back as a JSON string,
                                                // reversing the parsing in AccumulatedToolCall; a
                                                // malformed-arguments envelope is sent as it is.
                                                put("arguments", call.function.arguments.toString())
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
                            // Ties this result to the assistant tool call with the same id; when
                            // it is null the key is left out.
                            msg.toolCallId?.let { put("tool_call_id", it) }
                        })
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Upper limit for the whole validateApiKey request, in milliseconds.
         */
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }
}
