/*
 * Connects the app to the Gemini generative language REST API for key checks, a fixed model list,
 * streamed chat and image generation. Chat turns the app's messages and tool definitions into
 * Gemini JSON, posts them to the SSE streaming endpoint with limited retries, and hands the live
 * response to a shared stream reader. Models that the registry marks as image generators skip that
 * path and go through the image bridge. The API key is read from credential storage on every
 * access. Every non-200 reply is condensed into a readable cause by one shared error-body parser.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.*
import java.util.concurrent.CancellationException

/**
 * Google Gemini [AIProvider] and [ImageGenerator] over the REST API with SSE streaming.
 *
 * Chat and image requests authenticate with the `x-goog-api-key` header.
 * Tool-result messages resolve `toolName` from `toolCallId` via a per-call map.
 * Image-generation models are routed through the ChatChunk bridge.
 */
class GeminiProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
) : AIProvider, ImageGenerator {
    /**
     * The provider id is also stamped on every AIModel that geminiModel builds, so renaming it
     * changes how those models are attributed.
     */
    override val identifier: String = "gemini"
    override val name: String = "Gemini"

    private val baseUrl = "https://generativelanguage.googleapis.com/v1beta"

    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * This getter reads storage on every access, so a newly saved key applies to the next call.
     * Chat copies it once per collection, so all retries of one request use the same key.
     */
    private val apiKey: String? get() = credentialStorage.get("gemini_api_key")

    /**
     * Built once per provider and sent unchanged in every chat request body; the image request
     * body omits it. Each of the four categories gets the same BLOCK_ONLY_HIGH threshold.
     */
    private val safetySettings =
        buildJsonArray {
            listOf(
                "HARM_CATEGORY_HARASSMENT",
                "HARM_CATEGORY_HATE_SPEECH",
                "HARM_CATEGORY_SEXUALLY_EXPLICIT",
                "HARM_CATEGORY_DANGEROUS_CONTENT",
            ).forEach { category ->
                add(
                    buildJsonObject {
                        put("category", category)
                        put("threshold", "BLOCK_ONLY_HIGH")
                    },
                )
            }
        }

    /**
     * Only a null or empty key counts as missing, so a key made only of spaces still reports as
     * available.
     */
    override suspend fun isAvailable(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * A blank key fails at once without a network call. Any other key is checked by listing models
     * within VALIDATION_TIMEOUT_MS. Transient failures (timeout, 429, 5xx, network errors) are
     * marked retryable, while 401, 403 and other statuses are not.
     */
    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            withTimeout(VALIDATION_TIMEOUT_MS) {
                val response = httpClient.get("$baseUrl/models?key=$apiKey")
                when (response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 ->
                        ValidationResult.Failure("Invalid API key", isTransient = false)
                    429 -> ValidationResult.Failure("HTTP 429 — try again shortly", isTransient = true)
                    in 500..599 ->
                        ValidationResult.Failure("HTTP ${response.status.value} — try again shortly", isTransient = true)
                    else -> ValidationResult.Failure("HTTP ${response.status.value}", isTransient = false)
                }
            }
        } catch (e: CancellationException) {
            // Only a timeout becomes a Failure. Any other cancellation is rethrown so that
            // cancelling the caller's coroutine still stops it.
            if (e is TimeoutCancellationException) {
                Logger.w("GeminiProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                ValidationResult.Failure("Timed out", isTransient = true)
            } else {
                throw e
            }
        } catch (e: Exception) {
            Logger.w("GeminiProvider", "validateApiKey failed: ${e.message}", e)
            // Errors without a message fall back to the text "Network error".
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * The list is fixed and makes no network call, so it is the same whether or not a key is
     * stored.
     */
    override suspend fun listModels(): List<AIModel> =
        listOf(
            geminiModel("gemini-2.0-flash", "Gemini 2.0 Flash", 1_000_000),
            geminiModel("gemini-2.5-flash", "Gemini 2.5 Flash", 1_048_576),
            geminiModel("gemini-2.5-flash-preview-05-20", "Gemini 2.5 Flash Preview (05-20)", 1_048_576),
            geminiModel("gemini-2.5-pro", "Gemini 2.5 Pro", 1_048_576),
        )

    /**
     * Registry capabilities win when the id is known. Otherwise the fallback assumes tools and
     * vision and reuses the context window given here.
     */
    private fun geminiModel(
        id: String,
        displayName: String,
        contextWindow: Int,
    ): AIModel =
        AIModel(
            id = id,
            name = displayName,
            provider = identifier,
            contextWindow = contextWindow,
            supportsTools = true,
            capabilities = ModelRegistry.capabilitiesFor(id)
                ?: ModelCapabilities(
                    contextWindowTokens = contextWindow,
                    supportsTools = true,
                    supportsVision = true,
                ),
        )

    // Per-model modality gates from ModelRegistry; unknown ids are assumed to
    // support every modality.
    private fun modelSupportsVision(model: String): Boolean = ModelRegistry.get(model)?.supportsVision ?: true

    private fun modelSupportsAudio(model: String): Boolean = ModelRegistry.get(model)?.supportsAudio ?: true

    private fun modelSupportsVideo(model: String): Boolean = ModelRegistry.get(model)?.supportsVideo ?: true

    private fun modelSupportsDocuments(model: String): Boolean = ModelRegistry.get(model)?.supportsDocuments ?: true

    /**
     * Models marked for image generation never reach the chat endpoint, so tools passed with them
     * are not used. All other models take the streaming path with grounding off.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> {
        // Image-generation models use the :generateContent endpoint with
        // responseModalities — route them through the ChatChunk bridge.
        if (ModelRegistry.get(model)?.supportsImageGeneration == true) {
            return imageGenerationFlow(model, messages)
        }
        return chat(model, messages, tools, enableGrounding = false)
    }

    /** Variant that can also enable grounding via Google Search. */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
        enableGrounding: Boolean = false,
    ): Flow<ChatChunk> =
        flow {
            // Inside a cold flow, so the key check and MissingApiKey happen only when the flow is
            // collected, not when chat is called.
            val key = apiKey
            if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

            val content = translateMessages(
                messages,
                visionEnabled = modelSupportsVision(model),
                audioEnabled = modelSupportsAudio(model),
                videoEnabled = modelSupportsVideo(model),
                documentsEnabled = modelSupportsDocuments(model),
            )
            // With two tools and grounding on, the body below gets tools =
            // [{functionDeclarations:[a,b]},{googleSearch:{}}]. With no tools and grounding off,
            // the tools key is left out entirely.
            val functionDeclarations = translateTools(tools)

            val body = buildJsonObject {
                put("contents", content.contents)
                // The system instruction is present only when at least one System message exists,
                // because translateMessages returns null otherwise.
                content.systemInstruction?.let { put("system_instruction", it) }
                if (functionDeclarations.isNotEmpty() || enableGrounding) {
                    put("tools", buildJsonArray {
                        if (functionDeclarations.isNotEmpty()) add(buildJsonObject {
                            put("functionDeclarations", JsonArray(functionDeclarations))
                        })
                        if (enableGrounding) add(buildJsonObject { put("googleSearch", buildJsonObject {}) })
                    })
                }
                put("safetySettings", safetySettings)
            }

            // alt=sse asks for server-sent events, which streamChatResponse reads off the open
            // response.
            val url = "$baseUrl/models/$model:streamGenerateContent?alt=sse"
            val retryableStatuses = setOf(429, 500, 502, 503, 504)
            val backoffMs = longArrayOf(1000L, 2000L, 4000L)
            var attempt = 0
            // Once content has reached the collector a failed stream is not retried.
            var emittedContent = false
            val maxAttempts = 3

            while (true) {
                var shouldRetry = false
                // The delay depends on the attempt index. The first failure waits 1000 ms and the
                // second waits 2000 ms. A failure on the third attempt is thrown, so the 4000 ms
                // entry is not reached while maxAttempts is 3.
                var delayMs = backoffMs[minOf(attempt, backoffMs.size - 1)]
                try {
                    httpClient.preparePost(url) {
                        // The API key goes in a header, not the query string.
                        header("x-goog-api-key", key)
                        contentType(ContentType.Application.Json)
                        setBody(body.toString())
                    }.execute { response ->
                        val status = response.status.value
                        if (status != 200) {
                            val errorBody = response.bodyAsText()
                            // A retryable status on the last attempt falls through to the throw
                            // below, so the caller sees the final HTTP error rather than a silent
                            // stop.
                            if (status in retryableStatuses && attempt < maxAttempts - 1) {
                                Logger.w(
                                    "GeminiProvider",
                                    "HTTP $status — retrying in ${delayMs}ms (attempt ${attempt + 1}/$maxAttempts)",
                                )
                                shouldRetry = true
                                // Leaves only the execute block. The loop below then decides to
                                // wait and try again.
                                return@execute
                            }
                            // Uses the condensed error when the body parses. Otherwise the raw
                            // body text becomes the message.
                            throw ProviderError.BadResponse(status, parseGeminiErrorMessage(errorBody) ?: errorBody)
                        }
                        // Passes the open response and this flow's collector to the shared reader.
                        // The callback sets emittedContent so that a later network failure is not
                        // retried after partial output.
                        streamChatResponse(response, this, this@GeminiProvider) { emittedContent = true }
                    }
                } catch (e: ProviderError) {
                    // Provider errors, including the BadResponse above, are rethrown before the
                    // generic catch, so they are never retried.
                    throw e
                } catch (e: Exception) {
                    if (emittedContent) throw e
                    if (attempt >= maxAttempts - 1) throw e
                    Logger.w(
                        "GeminiProvider",
                        "network error — retrying in ${delayMs}ms (attempt ${attempt + 1}/$maxAttempts): ${e.message}",
                    )
                    shouldRetry = true
                }
                // A successful stream leaves shouldRetry false and ends the flow here. The attempt
                // check is a second guard that stops the loop after the last attempt.
                if (!shouldRetry || attempt >= maxAttempts - 1) return@flow
                attempt++
                emit(ChatChunk("[Retrying...]"))
                // Before each wait the collector also receives a "[Retrying...]" chunk. That chunk
                // does not set emittedContent.
                delay(delayMs)
            }
        }

    /**
     * Translates chat messages into Gemini contents plus an optional system instruction,
     * resolving tool-result names from earlier tool calls and falling back to 'tool'
     * when a toolCallId can't be resolved.
     */
    private fun translateMessages(
        messages: List<ChatMessage>,
        visionEnabled: Boolean = true,
        audioEnabled: Boolean = true,
        videoEnabled: Boolean = true,
        documentsEnabled: Boolean = true,
    ): TranslatedContent {
        // First pass: build toolCallId → functionName so Tool messages can resolve names.
        val toolNameById = mutableMapOf<String, String>()
        // This pass must run over the whole list before any Tool message is translated. Example:
        // an assistant call with id "c1" for function "search" lets a later Tool message with
        // toolCallId "c1" and no toolName resolve to "search". Calls with a null or empty id are
        // not recorded.
        for (msg in messages) {
            if (msg is ChatMessage.Assistant) {
                msg.toolCalls?.forEach { tc ->
                    val id = tc.id
                    if (!id.isNullOrEmpty()) toolNameById[id] = tc.function.name
                }
            }
        }

        val systemStrings = mutableListOf<String>()
        val contents = buildJsonArray {
            for (msg in messages) {
                when (msg) {
                    is ChatMessage.System -> systemStrings.add(msg.content)
                    is ChatMessage.User -> {
                        // When the model lacks vision, user images are dropped silently rather
                        // than rejected.
                        val images = if (visionEnabled) msg.images else emptyList<ImageContent>()
                        // An attachment is kept only if it has base64 data and its kind's modality
                        // is enabled. The when covers every MediaKind, so a new kind must be added
                        // here.
                        val attachments = msg.attachments.filter {
                            it.base64 != null && when (it.kind) {
                                com.seldaro.ai.ai.MediaKind.IMAGE -> visionEnabled
                                com.seldaro.ai.ai.MediaKind.AUDIO -> audioEnabled
                                com.seldaro.ai.ai.MediaKind.VIDEO -> videoEnabled
                                com.seldaro.ai.ai.MediaKind.DOCUMENT -> documentsEnabled
                            }
                        }
                        val needsParts = images.isNotEmpty() || attachments.isNotEmpty()
                        add(
                            buildJsonObject {
                                put("role", "user")
                                put(
                                    "parts",
                                    buildJsonArray {
                                        // The text part is skipped only when it is empty and media
                                        // parts exist. An empty message with no media still sends
                                        // one empty text part, so parts is never empty.
                                        if (msg.content.isNotEmpty() || !needsParts) {
                                            add(buildJsonObject { put("text", msg.content) })
                                        }
                                        images.forEach { img ->
                                            add(buildJsonObject {
                                                put("inlineData", buildJsonObject {
                                                    put("mimeType", img.mediaType)
                                                    put("data", img.base64)
                                                })
                                            })
                                        }
                                        // Attachments whose modality the model supports
                                        // are sent as inlineData.
                                        attachments.forEach { att ->
                                            add(buildJsonObject {
                                                put("inlineData", buildJsonObject {
                                                    put("mimeType", att.mediaType)
                                                    // Safe to assert because the filter above already
                                                    // dropped attachments whose base64 is null.
                                                    put("data", att.base64!!)
                                                })
                                            })
                                        }
                                    },
                                )
                            },
                        )
                    }
                    is ChatMessage.Assistant -> {
                        val hasText = msg.content.isNotEmpty()
                        val hasToolCalls = !msg.toolCalls.isNullOrEmpty()
                        add(
                            buildJsonObject {
                                // Gemini names the assistant side "model"; the text part goes
                                // before any functionCall parts.
                                put("role", "model")
                                put(
                                    "parts",
                                    buildJsonArray {
                                        if (hasText) add(buildJsonObject { put("text", msg.content) })
                                        msg.toolCalls?.forEach { tc ->
                                            add(buildJsonObject {
                                                put("functionCall", buildJsonObject {
                                                    put("name", tc.function.name)
                                                    put("args", tc.function.arguments)
                                                })
                                            })
                                        }
                                        if (!hasText && !hasToolCalls) {
                                            // An assistant turn with no text and no tool calls
                                            // gets a single-space text part, so its parts array is
                                            // not left empty.
                                            add(buildJsonObject { put("text", " ") })
                                        }
                                    },
                                )
                            },
                        )
                    }
                    is ChatMessage.Tool -> {
                        // An explicit toolName wins, then the name looked up from the first pass.
                        // If neither is found, the name falls back to "tool" and a warning is
                        // logged.
                        val resolvedName = msg.toolName ?: msg.toolCallId?.let { toolNameById[it] }
                        val finalName = if (resolvedName == null) {
                            Logger.w(
                                "GeminiProvider",
                                "tool message missing toolName and unresolved toolCallId=${msg.toolCallId} — falling back to 'tool'",
                            )
                            "tool"
                        } else resolvedName
                        add(
                            buildJsonObject {
                                // Function results go back under the user role as a
                                // functionResponse part. The output is wrapped with the resolved
                                // name and, when present, the call id.
                                put("role", "user")
                                put(
                                    "parts",
                                    buildJsonArray {
                                        add(buildJsonObject {
                                            put("functionResponse", buildJsonObject {
                                                put("name", finalName)
                                                put(
                                                    "response",
                                                    buildJsonObject {
                                                        put("name", finalName)
                                                        msg.toolCallId?.let { put("id", it) }
                                                        put("output", msg.content)
                                                    },
                                                )
                                            })
                                        })
                                    },
                                )
                            },
                        )
                    }
                }
            }
        }

        // All System messages, wherever they appear, are merged into one text part joined by a
        // blank line, and none of them is placed in contents. Example: "A" and "B" become
        // "A\n\nB".
        val systemInstruction = if (systemStrings.isEmpty()) {
            null
        } else {
            buildJsonObject {
                put(
                    "parts",
                    buildJsonArray {
                        add(buildJsonObject { put("text", systemStrings.joinToString("\n\n")) })
                    },
                )
            }
        }
        return TranslatedContent(systemInstruction, contents)
    }

    /** Translate ToolDefinitions to Gemini functionDeclarations (skip empty parameters). */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> =
        tools.map { def ->
            buildJsonObject {
                // Name and description are always sent. Parameters are omitted when empty, so a
                // tool with no arguments has no parameters key.
                put("name", def.name)
                put("description", def.description)
                if (def.parameters.isNotEmpty()) put("parameters", def.parameters)
            }
        }

    // region Images
    // Native Gemini image generation via :generateContent with responseModalities
    // IMAGE; media is returned as inlineData.

    override suspend fun canGenerateImages(): Boolean = !apiKey.isNullOrEmpty()

    /**
     * A single non-streaming call sends the prompt as one user text part and asks only for IMAGE
     * output. The first inlineData part of the first candidate is returned.
     */
    override suspend fun generateImage(prompt: String, model: String): GeneratedMedia {
        val key = apiKey
        if (key.isNullOrEmpty()) throw ProviderError.MissingApiKey

        val body = buildJsonObject {
            put("contents", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("parts", buildJsonArray { add(buildJsonObject { put("text", prompt) }) })
                })
            })
            put(
                "generationConfig",
                buildJsonObject { put("responseModalities", buildJsonArray { add(JsonPrimitive("IMAGE")) }) },
            )
        }

        val url = "$baseUrl/models/$model:generateContent"
        val response = httpClient.post(url) {
            header("x-goog-api-key", key)
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val status = response.status.value
        val responseText = response.bodyAsText()
        // The body is read before the status check, so the error path can use it for the message.
        if (status != 200) {
            throw ProviderError.BadResponse(
                status,
                parseGeminiErrorMessage(responseText) ?: responseText,
            )
        }

        // Any parse or shape error inside the chain becomes null, which is reported as
        // InvalidResponseFormat. A reply whose parts hold only text fails the same way.
        val inlineData = runCatching {
            json.parseToJsonElement(responseText).jsonObject["candidates"]
                ?.jsonArray?.firstOrNull()?.jsonObject?.get("content")
                ?.jsonObject?.get("parts")?.jsonArray
                ?.firstNotNullOfOrNull { it.jsonObject["inlineData"]?.jsonObject }
        }.getOrNull() ?: throw ProviderError.InvalidResponseFormat

        val base64 = inlineData["data"]?.jsonPrimitive?.content
            ?: throw ProviderError.InvalidResponseFormat
        // When the reply omits mimeType, "image/png" is assumed; missing data, by contrast, is an
        // error.
        val mimeType = inlineData["mimeType"]?.jsonPrimitive?.content ?: "image/png"
        return GeneratedMedia(kind = MediaKind.IMAGE, mediaType = mimeType, base64 = base64)
    }

    /** Bridges image generation into a ChatChunk flow. */
    private fun imageGenerationFlow(model: String, messages: List<ChatMessage>): Flow<ChatChunk> =
        flow { imageGenerationChunks(messages, this@GeminiProvider, model) }

    // endregion

    private fun contentText(msg: ChatMessage): String =
        when (msg) {
            is ChatMessage.System -> msg.content
            is ChatMessage.User -> msg.content
            is ChatMessage.Assistant -> msg.content
            is ChatMessage.Tool -> msg.content
        }

    /** Rough token estimate: total content chars / 4. */
    fun estimateTokens(messages: List<ChatMessage>): Int = messages.sumOf { contentText(it).length } / 4

    /**
     * Pull a human-readable cause out of a Gemini error body
     * (`{"error":{"message":"...","status":"...","code":N}}`).
     * Returns null if it isn't parseable JSON or lacks a usable error.
     */
    private fun parseGeminiErrorMessage(body: String): String? {
        return try {
            // A body that is not JSON, or whose error field is not an object, throws and ends in
            // the catch below, which returns null. A missing error field returns null directly.
            val err = json.parseToJsonElement(body).jsonObject["error"]?.jsonObject ?: return null
            val message = err["message"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            val status = err["status"]?.jsonPrimitive?.content
            val code = err["code"]?.jsonPrimitive?.content
            // Example: message "Bad", status "INVALID_ARGUMENT" and code 400 give "Bad
            // [status=INVALID_ARGUMENT] [code=400]". A blank message is dropped, so a code alone
            // gives "[code=400]" after trim. If all three are absent, the empty string becomes
            // null.
            buildString {
                message?.let { append(it) }
                status?.let { append(" [status=$it]") }
                code?.let { append(" [code=$it]") }
            }.trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Holds the two outputs of translateMessages, which chat places under system_instruction and
     * contents.
     */
    private data class TranslatedContent(
        val systemInstruction: JsonObject?,
        val contents: JsonArray,
    )

    /**
     * The timeout below is ten seconds and in this class is used only by validateApiKey.
     */
    private companion object {
        @Deprecated("Legacy constant")
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }
}
