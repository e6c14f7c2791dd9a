/*
 * Connects the app's provider-neutral chat types to Claude's messages HTTP endpoint: it checks and
 * validates the stored key, lists a fixed set of models, counts tokens and streams chat replies.
 * countTokens and chat both pass ChatMessage lists through translateMessages. That step lifts
 * system turns into a separate block array and marks cache breakpoints. Streaming chat builds one
 * request body and retries transient failures with growing delays. It hands each SSE data line to
 * the top-level handleAnthropicEventEmit, which turns events into ChatChunk values and assembles
 * tool calls across events in a per-response map. Token counts are memoized in a bounded
 * least-recently-used map that persists across calls.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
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
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Anthropic Claude provider.
 *
 * Key differences from OpenAI-compatible providers:
 * - Uses x-api-key header (not Authorization: Bearer)
 * - System prompt is top-level (not a message entry)
 * - Uses content blocks: {type: "text", text: "..."}
 * - Streaming format is different (Anthropic SSE events)
 * - Prompt caching via cache_control blocks
 * - Extended thinking for capable models
 */
class ClaudeProvider(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage
) : AIProvider {

    /**
     * ANTHROPIC_VERSION goes out as a header on every request. VALIDATION_MODEL and
     * VALIDATION_TIMEOUT_MS shape the one-token ping in validateApiKey. MAX_TOKEN_CACHE is the
     * most entries tokenCountCache may hold before its eldest are dropped.
     */
    companion object {
        private const val ANTHROPIC_VERSION = "2024-10-22"
        private const val VALIDATION_MODEL = "claude-haiku-4-5"
        private const val VALIDATION_TIMEOUT_MS = 10_000L
        private const val MAX_TOKEN_CACHE = 128
    }

    override val name = "Claude"
    /**
     * This value is stamped into every AIModel built by claudeModel, tying listed models back to
     * this provider.
     */
    override val identifier = "claude"

    /**
     * "/messages" and "/messages/count_tokens" are appended to this base for every request.
     */
    private val baseUrl = "https://api.anthropic.com/v1"

    /**
     * One instance parses count_tokens responses, the stored system block string and every stream
     * event, and chat passes it to handleAnthropicEventEmit.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    // Auth and bad-request statuses fail fast instead of being retried.
    internal val nonRetriableStatuses = setOf(400, 401, 403, 404)
    /**
     * Indexed by attempt - 1 in chat, so the first retry waits 1000 ms and the second waits 2000
     * ms.
     */
    private val retryDelaysMs = listOf(1_000L, 2_000L, 4_000L)

    /**
     * Read fresh on every call by isAvailable, countTokens and chat, so a key stored later takes
     * effect on the next request; null when nothing is stored.
     */
    private fun getApiKey(): String? =
        credentialStorage.get("claude_api_key")

    // Matches an inline image tag: "[IMAGE:data:image/jpeg;base64,...]<text>"
    // Capture groups: 1=full data URI, 2=subtype (jpeg/png/…), 3=base64 data, 4=text after the tag.
    private val imageTagRegex = Regex("""^\[IMAGE:(data:image/([^;]+);base64,([^\]]+))\]([\s\S]*)$""")

    // Known thinking-capable model IDs; thinkingModelPattern also accepts other
    // Opus/Sonnet version IDs (e.g. 4-8, 5, 5-20260115).
    private val thinkingModelPattern = Regex("""^claude-(opus|sonnet)-[0-9]+(-[0-9]+)?(-thinking)?$""")
    /**
     * Exact IDs are checked before the pattern, so "claude-sonnet-4-5-thinking" passes here even
     * without relying on the regex.
     */
    private val thinkingCapableModels = setOf(
        "claude-opus-4-5", "claude-opus-4-6", "claude-opus-4-7",
        "claude-sonnet-4-5", "claude-sonnet-4-5-thinking",
        "claude-sonnet-4-6", "claude-sonnet-4-7",
    )
    /**
     * Worked cases: "claude-opus-4-7" is in the set; "claude-opus-5" matches the pattern with no
     * optional groups; "claude-haiku-4-5" fails both; an ID with three numeric segments after the
     * family name also fails both. Models that fail are never sent a thinking block.
     */
    private fun supportsExtendedThinking(model: String): Boolean =
        model in thinkingCapableModels || thinkingModelPattern.matches(model)

    // Unknown models are assumed to accept image content blocks.
    private fun modelSupportsVision(model: String): Boolean =
        ModelRegistry.get(model)?.supportsVision ?: true

    // Unknown models are assumed to accept document content blocks.
    private fun modelSupportsDocuments(model: String): Boolean =
        ModelRegistry.get(model)?.supportsDocuments ?: true

    // These models use "adaptive" thinking, where the model decides how much effort to spend;
    // other thinking-capable models use the classic budget_tokens API.
    private fun usesAdaptiveThinking(model: String): Boolean {
        // Lowercasing makes this a case-insensitive prefix test, so suffixed forms such as
        // "claude-opus-4-6-thinking" also count as adaptive.
        val lower = model.lowercase()
        return lower.startsWith("claude-fable") ||
            lower.startsWith("claude-opus-4-6") ||
            lower.startsWith("claude-opus-4-7") ||
            lower.startsWith("claude-opus-4-8") ||
            lower.startsWith("claude-sonnet-4-6")
    }

    /**
     * Insertion-ordered map used as an LRU: both reads and writes re-insert their key at the tail,
     * so keys.first() is always the least recently touched entry. Keys pair the model with
     * messages.hashCode(), so two lists with equal hash codes for the same model share one entry.
     */
    private val tokenCountCache = LinkedHashMap<Pair<String, Int>, Int>()

    /**
     * Remove-then-put moves a hit to the tail; a miss returns null and leaves the map unchanged.
     */
    private fun cachedTokenCount(model: String, messages: List<ChatMessage>): Int? {
        val key = model to messages.hashCode()
        tokenCountCache.remove(key)?.let {
            tokenCountCache[key] = it
            return it
        }
        return null
    }

    /**
     * Removing before putting moves an existing key to the tail instead of updating it in place.
     */
    private fun storeTokenCount(model: String, messages: List<ChatMessage>, count: Int) {
        val key = model to messages.hashCode()
        tokenCountCache.remove(key)
        tokenCountCache[key] = count
        // With 128 entries and a new key the size reaches 129, so one pass drops the oldest key
        // and brings it back to 128.
        while (tokenCountCache.size > MAX_TOKEN_CACHE) {
            val eldest = tokenCountCache.keys.first()
            tokenCountCache.remove(eldest)
        }
    }

    /**
     * A local shape check with no network call: a key must be at least 20 characters and start
     * with "sk-", so a 19-character "sk-" key is reported unavailable.
     */
    override suspend fun isAvailable(): Boolean {
        val key = getApiKey() ?: return false
        return key.length >= 20 && key.startsWith("sk-")
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // A blank key is rejected before any request and marked non-transient, so the caller
        // should not retry it.
        if (apiKey.isBlank()) return ValidationResult.Failure("API key is empty", isTransient = false)
        return try {
            // The timeout covers connecting, sending and reading the status; on expiry a
            // TimeoutCancellationException reaches the catch below.
            withTimeout(VALIDATION_TIMEOUT_MS) {
                // Smallest request the endpoint can answer: one user turn and max_tokens 1, so a
                // valid key costs a single output token.
                val body = buildJsonObject {
                    put("model", VALIDATION_MODEL)
                    put("max_tokens", 1)
                    putJsonArray("messages") {
                        addJsonObject {
                            put("role", "user")
                            put("content", "ping")
                        }
                    }
                }
                val response = httpClient.post("$baseUrl/messages") {
                    contentType(ContentType.Application.Json)
                    header("x-api-key", apiKey)
                    header("anthropic-version", ANTHROPIC_VERSION)
                    setBody(body.toString())
                }
                // 401 and 403 mean the key itself is rejected; 429 and any 5xx are marked
                // transient so the caller may try again; anything else, such as 400 or 404, is
                // permanent and carries the code in its message.
                when (val code = response.status.value) {
                    200 -> ValidationResult.Success
                    401, 403 -> ValidationResult.Failure("Invalid API key", isTransient = false)
                    429, in 500..599 -> ValidationResult.Failure(
                        "HTTP $code — try again shortly",
                        isTransient = true
                    )
                    else -> ValidationResult.Failure("HTTP $code", isTransient = false)
                }
            }
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it must be caught here,
            // ahead of the generic Exception branch. Any other cancellation is rethrown so the
            // caller's coroutine cancellation still propagates.
            if (e is TimeoutCancellationException) {
                Logger.w("ClaudeProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
                ValidationResult.Failure("Timed out", isTransient = true)
            } else {
                throw e
            }
        } catch (e: Exception) {
            // Any other failure, such as DNS, connection or I/O errors, is reported as transient,
            // with the exception message when there is one.
            Logger.w("ClaudeProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    /**
     * A fixed list with no network call; the context window given here only matters when
     * ModelRegistry has no capabilities for the ID.
     */
    override suspend fun listModels(): List<AIModel> = listOf(
        claudeModel("claude-opus-4-8", "Claude Opus 4.8", 1_000_000),
        claudeModel("claude-opus-4-7", "Claude Opus 4.7", 1_000_000),
        claudeModel("claude-opus-4-6", "Claude Opus 4.6", 1_000_000),
        claudeModel("claude-sonnet-4-6", "Claude Sonnet 4.6", 1_000_000),
        claudeModel("claude-sonnet-4-5", "Claude Sonnet 4.5", 200_000),
        claudeModel("claude-haiku-4-5", "Claude Haiku 4.5", 200_000),
    )

    /**
     * Registry capabilities win; otherwise a ModelCapabilities is built from the given context
     * window and two true flags.
     */
    private fun claudeModel(id: String, displayName: String, contextWindow: Int) = AIModel(
        id,
        displayName,
        identifier,
        contextWindow,
        null,
        true,
        ModelRegistry.capabilitiesFor(id)
            ?: ModelCapabilities(contextWindow, true, true),
    )

    /**
     * Sums character counts and divides by 3.5, truncating: a 70-character system message plus a
     * 35-character user message gives 105 / 3.5 = 30. Images and attachments add nothing to the
     * estimate.
     */
    fun estimateTokens(messages: List<ChatMessage>): Int {
        return messages.sumOf { msg ->
            when (msg) {
                is ChatMessage.System -> msg.content.length
                is ChatMessage.User -> msg.content.length
                is ChatMessage.Assistant -> {
                    // Tool calls add their function name plus the serialized argument JSON, so
                    // braces, quotes and keys count too.
                    msg.content.length + (msg.toolCalls?.sumOf { it.function.name.length + it.function.arguments.toString().length } ?: 0)
                }
                is ChatMessage.Tool -> msg.content.length + (msg.toolName?.length ?: 0)
            }
        }.let { (it / 3.5).toInt() }
    }

    /**
     * Lookup order: cached value, then a local estimate when no key is stored, then the
     * count_tokens endpoint, falling back to the estimate on any failure. Every result is stored
     * in the cache, including fallback estimates, until it is evicted.
     */
    suspend fun countTokens(
        model: String,
        messages: List<ChatMessage>,
        cacheEnabled: Boolean = true
    ): Int {
        cachedTokenCount(model, messages)?.let { return it }

        // Without a key the estimate is cached under the same key, so later calls return it even
        // after a key is added, until the entry is evicted.
        val apiKey = getApiKey() ?: return estimateTokens(messages).also { storeTokenCount(model, messages, it) }

        val result = try {
            // Uses the same vision and document flags as chat, so the counted request matches
            // chat's messages and system blocks; tools are not included in the body.
            val translated = translateMessages(
                messages,
                cacheControlEnabled = cacheEnabled,
                visionEnabled = modelSupportsVision(model),
                documentsEnabled = modelSupportsDocuments(model),
            )
            val body = buildJsonObject {
                put("model", model)
                if (translated.system != null) {
                    // translateMessages stores system blocks as a JSON array string, so it is
                    // parsed back here; a parse failure falls into the estimate branch below.
                    put("system", json.parseToJsonElement(translated.system).jsonArray)
                }
                put("messages", translated.messages)
            }
            val response = httpClient.post("$baseUrl/messages/count_tokens") {
                contentType(ContentType.Application.Json)
                header("x-api-key", apiKey)
                header("anthropic-version", ANTHROPIC_VERSION)
                setBody(body.toString())
            }
            val responseBody = response.bodyAsText()
            val responseJson = json.parseToJsonElement(responseBody).jsonObject
            // The HTTP status is not checked, so an error body without an integer input_tokens
            // falls back to the estimate instead of throwing.
            responseJson["input_tokens"]?.jsonPrimitive?.intOrNull
                ?: estimateTokens(messages)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine is not silently turned into an estimate.
            throw e
        } catch (_: Exception) {
            estimateTokens(messages)
        }
        storeTokenCount(model, messages, result)
        return result
    }

    /**
     * The interface overload always disables thinking by passing a zero budget.
     */
    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>
    ): Flow<ChatChunk> = chat(model, messages, tools, thinkingBudgetTokens = 0)

    /**
     * Streaming chat with prompt caching + extended thinking.
     *
     * Prompt caching: marks the last system message and last 2 user messages with
     * cache_control: {"type": "ephemeral"}.
     *
     * Extended thinking: pass `thinkingBudgetTokens > 0` to enable thinking for supported
     * models — adaptive thinking where the model supports it, otherwise
     * `{type: "enabled", budget_tokens: N}`.
     */
    fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
        thinkingBudgetTokens: Int = 0
    ): Flow<ChatChunk> = flow {
        // The key is read inside the flow builder, so MissingApiKey is thrown when the flow is
        // collected, not when chat is called.
        val apiKey = getApiKey()
        if (apiKey.isNullOrEmpty()) throw ProviderError.MissingApiKey

        // Thinking is only requested with a positive budget on a thinking-capable model.
        val canThink = thinkingBudgetTokens > 0 && supportsExtendedThinking(model)

        // Total tries including the first. Trace: a failure leads to "[Retrying... attempt 1/3]"
        // and a 1000 ms wait, a second failure to "[Retrying... attempt 2/3]" and 2000 ms, and a
        // third failure exits the loop to throw lastError.
        val attempts = 3
        // Translated once, before the loop, and reused unchanged by every attempt.
        val translated = translateMessages(
            messages,
            cacheControlEnabled = true,
            visionEnabled = modelSupportsVision(model),
            documentsEnabled = modelSupportsDocuments(model),
        )
        val translatedTools = translateTools(tools)

        var lastError: Exception? = null
        // Once any chunk reaches the collector, network failures are rethrown instead of retried,
        // so the collector never receives a replayed stream on top of partial output. The retry
        // notice does not set this flag.
        var hasEmittedContent = false

        for (attempt in 0 until attempts) {
            if (attempt > 0) {
                // Tell the collector a retry is coming, then back off.
                emit(ChatChunk(content = "[Retrying... attempt $attempt/$attempts]"))
                delay(retryDelaysMs[attempt - 1])
            }

            // Only the 5xx branch and the generic exception branch set this; otherwise the flow
            // ends after the attempt.
            var retry = false
            try {
                val body = buildJsonObject {
                    put("model", model)
                    // Worked values: an adaptive model with budget 20000 gets max(16000, 21000) =
                    // 21000; a classic thinking model with budget 4000 gets max(8192, 5000) =
                    // 8192; no thinking gives 8192.
                    put("max_tokens", when {
                        canThink && usesAdaptiveThinking(model) -> maxOf(16000, thinkingBudgetTokens + 1000)
                        canThink -> maxOf(8192, thinkingBudgetTokens + 1000)
                        else -> 8192
                    })
                    put("stream", true)
                    // The system blocks are sent as a JSON array; fall back to the raw string.
                    translated.system?.let { system ->
                        try {
                            // translateMessages always produces an array string here; the
                            // raw-string branch only runs if parsing fails.
                            put("system", json.parseToJsonElement(system).jsonArray)
                        } catch (_: Exception) {
                            put("system", system)
                        }
                    }
                    put("messages", translated.messages)
                    // The tools key is left out entirely when there are no tools, instead of being
                    // sent as an empty array.
                    if (translatedTools.isNotEmpty()) put("tools", JsonArray(translatedTools))
                    if (canThink) {
                        if (usesAdaptiveThinking(model)) {
                            // Adaptive mode sends no budget_tokens, so the requested budget only
                            // raises max_tokens for these models.
                            put("thinking", buildJsonObject {
                                put("type", "adaptive")
                                put("display", "summarized")
                            })
                            put("output_config", buildJsonObject { put("effort", "high") })
                        } else {
                            put("thinking", buildJsonObject {
                                put("type", "enabled")
                                put("budget_tokens", thinkingBudgetTokens)
                            })
                        }
                    }
                }

                // preparePost with execute keeps the response open only inside the block, so the
                // whole stream must be read there.
                httpClient.preparePost("$baseUrl/messages") {
                    contentType(ContentType.Application.Json)
                    header("x-api-key", apiKey)
                    header("anthropic-version", ANTHROPIC_VERSION)
                    setBody(body.toString())
                }.execute { response: HttpResponse ->
                    val statusCode = response.status.value
                    // Auth / bad-request errors are surfaced now, without a retry.
                    if (statusCode in nonRetriableStatuses) {
                        // The error body is read and thrown as ProviderError. The ProviderError
                        // catch below rethrows it, so these statuses end the flow at once.
                        val errorBody = response.bodyAsText()
                        throw ProviderError.BadResponse(statusCode, errorBody.ifEmpty { "HTTP $statusCode" })
                    }
                    // Covers 529 and every other 5xx. The body is not read. lastError is recorded,
                    // and return@execute leaves the block so the loop schedules the next attempt.
                    if (statusCode == 529 || statusCode >= 500) {
                        // Overloaded or transient server error — mark for retry and stop reading.
                        lastError = ProviderError.BadResponse(statusCode, "Server overloaded (529). Please retry.")
                        retry = true
                        return@execute
                    }
                    // Anything else outside 2xx, such as 429 or a 3xx, is thrown as BadResponse
                    // and is not retried.
                    if (response.status.value !in 200..299) {
                        val errorBody = response.bodyAsText()
                        throw ProviderError.BadResponse(statusCode, errorBody.ifEmpty { "HTTP $statusCode" })
                    }

                    // Track tool calls: block index → (id, name, accumulated args)
                    val toolBlocks = mutableMapOf<Int, Triple<String, String, StringBuilder>>()

                    // Lines other than "data: " and "error:", such as "event:" lines and blank
                    // separators, are skipped; the event type is read from the JSON payload
                    // instead.
                    val channel = response.bodyAsChannel()
                    while (!channel.isClosedForRead) {
                        val line = channel.readUTF8Line() ?: break
                        when {
                            line.startsWith("data: ") -> {
                                // Index 6 is the length of the "data: " prefix, so only the JSON
                                // payload remains.
                                val data = line.substring(6)
                                val stop = handleAnthropicEventEmit(data, toolBlocks, json)
                                val (chunkData, isStop) = stop
                                // Tool-call chunks with empty content also set the flag, so a
                                // network failure after a tool call is not retried either.
                                chunkData?.let { emit(it); hasEmittedContent = true }
                                // Only message_stop returns true, which ends reading even if the
                                // channel is still open.
                                if (isStop) break
                            }
                            line.startsWith("error:") -> {
                                // The line is recorded in lastError and reading continues.
                                lastError = ProviderError.BadResponse(0, line)
                            }
                        }
                    }
                }
            } catch (e: ProviderError) {
                // Provider errors are surfaced immediately, without a retry.
                throw e
            } catch (e: CancellationException) {
                // Rethrown before the generic branch so coroutine cancellation is never counted as
                // a retriable failure.
                throw e
            } catch (e: Exception) {
                // Content has already been streamed, so don't retry.
                if (hasEmittedContent) throw e
                // Before any output, failures such as a connection reset or a failed read are
                // recorded and marked for retry.
                lastError = e
                retry = true
            }
            // A clean attempt, or one that ended without a retriable failure, completes the flow
            // normally.
            if (!retry) return@flow
        }

        // After three retriable failures, the error recorded by the last attempt is thrown, for
        // example the 5xx BadResponse from the third try.
        throw lastError ?: ProviderError.BadResponse(-1, "Unknown error after retries")
    }

    // -- Message / Tool translation ---------------------------------------------

    private data class TranslatedMessages(
        val system: String?,
        val messages: JsonArray
    )

    /**
     * Works in a single pass that keeps message order. System turns become text blocks gathered in
     * systemParts and never appear in the messages array. User, assistant and tool turns become
     * role entries, and tool results are sent under the user role. The system blocks come back as
     * a JSON array string, or null when there are none.
     */
    private fun translateMessages(
        messages: List<ChatMessage>,
        cacheControlEnabled: Boolean,
        visionEnabled: Boolean,
        documentsEnabled: Boolean,
    ): TranslatedMessages {
        // Find indices for prompt caching
        val systemIndices = messages.indices.filter { messages[it] is ChatMessage.System }
        /**
         * Tool messages are not counted here even though they are sent with the user role, so they
         * never receive cache markers.
         */
        val userIndices = messages.indices.filter { messages[it] is ChatMessage.User }
        // Cache breakpoints: the last system message and the last two user messages.
        val cacheSystemIndices: Set<Int> = if (cacheControlEnabled) systemIndices.takeLast(1).toSet() else emptySet()
        /**
         * Example: for [System0, User1, Assistant2, User3, Tool4, User5], the system breakpoint is
         * {0} and the user breakpoints are {3, 5}.
         */
        val cacheUserIndices: Set<Int> = if (cacheControlEnabled) userIndices.takeLast(2).toSet() else emptySet()

        /**
         * Filled as a side effect while convMessages is built, then serialized after the loop.
         */
        val systemParts = mutableListOf<JsonObject>()
        val convMessages = buildJsonArray {
            messages.forEachIndexed { idx, msg ->
                when (msg) {
                    is ChatMessage.System -> {
                        systemParts.add(buildJsonObject {
                            put("type", "text")
                            put("text", msg.content)
                            if (idx in cacheSystemIndices) {
                                put("cache_control", buildJsonObject { put("type", "ephemeral") })
                            }
                        })
                    }
                    is ChatMessage.User -> {
                        // Inline images (ChatMessage.User.images) and base64 attachments
                        // (MediaAttachment) both map to Claude content blocks.
                        val imageContents: MutableList<ImageContent> = mutableListOf()
                        val documentAttachments: MutableList<MediaAttachment> = mutableListOf()
                        // Images and attachments are only gathered when the model supports them.
                        // Attachments without base64 data are skipped, and kinds other than IMAGE
                        // and DOCUMENT are ignored.
                        if (visionEnabled) imageContents += msg.images
                        if (visionEnabled || documentsEnabled) {
                            for (att in msg.attachments) {
                                val b64 = att.base64 ?: continue
                                when (att.kind) {
                                    MediaKind.IMAGE -> if (visionEnabled) imageContents.add(
                                        ImageContent(mediaType = att.mediaType, base64 = b64),
                                    )
                                    MediaKind.DOCUMENT -> if (documentsEnabled) documentAttachments.add(att)
                                    else -> {}
                                }
                            }
                        }
                        // Inline image tag path: image encoded as a data URI tag in the text.
                        val tagContent = if (!visionEnabled || imageContents.isNotEmpty() || documentAttachments.isNotEmpty()) {
                            // The tag form is only parsed when vision is on and no other media is
                            // attached. With vision off, a tag stays in the text as written.
                            // matchEntire requires the content to start with the tag.
                            null
                        } else {
                            imageTagRegex.matchEntire(msg.content)
                        }

                        // Block order is documents, then images, then text. An empty text is left
                        // out, and since the cache marker rides only on the text block, a
                        // media-only message gets no marker.
                        if (imageContents.isNotEmpty() || documentAttachments.isNotEmpty()) {
                            // Vision / document path: content array with optional image/document blocks + text block.
                            add(buildJsonObject {
                                put("role", "user")
                                put("content", buildJsonArray {
                                    for (doc in documentAttachments) {
                                        add(buildJsonObject {
                                            put("type", "document")
                                            put("source", buildJsonObject {
                                                put("type", "base64")
                                                put("media_type", doc.mediaType)
                                                // documentAttachments only receives attachments
                                                // whose base64 was non-null in the loop above.
                                                put("data", doc.base64!!)
                                            })
                                        })
                                    }
                                    for (img in imageContents) {
                                        add(buildJsonObject {
                                            put("type", "image")
                                            put("source", buildJsonObject {
                                                put("type", "base64")
                                                put("media_type", img.mediaType)
                                                put("data", img.base64)
                                            })
                                        })
                                    }
                                    if (msg.content.isNotEmpty()) {
                                        add(buildJsonObject {
                                            put("type", "text")
                                            put("text", msg.content)
                                            if (idx in cacheUserIndices) {
                                                put("cache_control", buildJsonObject { put("type", "ephemeral") })
                                            }
                                        })
                                    }
                                })
                            })
                        } else if (tagContent != null) {
                            // Single string with embedded data URI → content array.
                            val mediaSubtype = tagContent.groupValues[2]
                            val base64Data = tagContent.groupValues[3]
                            val textContent = tagContent.groupValues[4].trimStart()
                            add(buildJsonObject {
                                put("role", "user")
                                put("content", buildJsonArray {
                                    add(buildJsonObject {
                                        put("type", "image")
                                        put("source", buildJsonObject {
                                            put("type", "base64")
                                            put("media_type", "image/$mediaSubtype")
                                            put("data", base64Data)
                                        })
                                    })
                                    if (textContent.isNotEmpty()) {
                                        add(buildJsonObject {
                                            put("type", "text")
                                            put("text", textContent)
                                            if (idx in cacheUserIndices) {
                                                put("cache_control", buildJsonObject { put("type", "ephemeral") })
                                            }
                                        })
                                    }
                                })
                            })
                        } else if (idx in cacheUserIndices) {
                            // A plain string cannot carry cache_control, so a breakpoint user turn
                            // is wrapped as a single text block.
                            add(buildJsonObject {
                                put("role", "user")
                                put("content", buildJsonArray {
                                    add(buildJsonObject {
                                        put("type", "text")
                                        put("text", msg.content)
                                        put("cache_control", buildJsonObject { put("type", "ephemeral") })
                                    })
                                })
                            })
                        } else {
                            // Non-cached text-only user turns keep the compact string form.
                            add(buildJsonObject {
                                put("role", "user")
                                put("content", msg.content)
                            })
                        }
                    }
                    is ChatMessage.Assistant -> {
                        // Assistant turns always use the array form: text first, then one tool_use
                        // block per call.
                        val hasText = msg.content.isNotEmpty()
                        val noToolCalls = msg.toolCalls.isNullOrEmpty()
                        val content = buildJsonArray {
                            if (hasText) {
                                add(buildJsonObject {
                                    put("type", "text")
                                    put("text", msg.content)
                                })
                            }
                            msg.toolCalls?.forEach { tc ->
                                add(buildJsonObject {
                                    put("type", "tool_use")
                                    // A missing call ID is sent as an empty string.
                                    put("id", tc.id ?: "")
                                    put("name", tc.function.name)
                                    put("input", tc.function.arguments)
                                })
                            }
                            // An empty assistant turn gets a placeholder text block.
                            if (!hasText && noToolCalls) {
                                // A single space keeps the content array from being empty when the
                                // turn has neither text nor tool calls.
                                add(buildJsonObject {
                                    put("type", "text")
                                    put("text", " ")
                                })
                            }
                        }
                        add(buildJsonObject {
                            put("role", "assistant")
                            put("content", content)
                        })
                    }
                    is ChatMessage.Tool -> {
                        // Anthropic uses tool_result blocks in user role
                        add(buildJsonObject {
                            // Each Tool message becomes its own user turn, and a missing
                            // toolCallId is sent as an empty string.
                            put("role", "user")
                            put("content", buildJsonArray {
                                add(buildJsonObject {
                                    put("type", "tool_result")
                                    put("tool_use_id", msg.toolCallId ?: "")
                                    put("content", msg.content)
                                })
                            })
                        })
                    }
                }
            }
        }

        /**
         * Serialized to a string here; countTokens and chat parse it back into an array before
         * sending.
         */
        val systemJson = if (systemParts.isEmpty()) null
        else buildJsonArray { systemParts.forEach { add(it) } }.toString()

        return TranslatedMessages(systemJson, convMessages)
    }

    /**
     * Order is preserved; empty parameters are replaced with an empty object schema so every tool
     * still sends an input_schema.
     */
    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> {
        return tools.map { tool ->
            buildJsonObject {
                put("name", tool.name)
                put("description", tool.description)
                val schema = tool.parameters.takeIf { it.isNotEmpty() } ?: buildJsonObject {
                    put("type", "object")
                    put("properties", JsonObject(emptyMap()))
                }
                put("input_schema", schema)
            }
        }
    }
}

/**
 * Handle one Anthropic SSE data: payload.
 * Returns (ChatChunk or null, isDone)
 */
private fun handleAnthropicEventEmit(
    data: String,
    toolBlocks: MutableMap<Int, Triple<String, String, StringBuilder>>,
    json: Json
): Pair<ChatChunk?, Boolean> {
    // Payloads that are not a JSON object are skipped as (null, false) and do not stop the stream.
    val event = try {
        json.parseToJsonElement(data).jsonObject
    } catch (_: Exception) {
        return null to false
    }

    // Any event type not listed, or a missing type, falls through to (null, false).
    return when (event["type"]?.jsonPrimitive?.content) {
        "content_block_start" -> {
            // Only tool_use blocks are registered. Text and thinking blocks need no state because
            // their deltas carry the text directly.
            val idx = event["index"]?.jsonPrimitive?.intOrNull ?: return null to false
            val block = event["content_block"]?.jsonObject ?: return null to false
            val blockType = block["type"]?.jsonPrimitive?.content ?: return null to false
            if (blockType == "tool_use") {
                val toolId = block["id"]?.jsonPrimitive?.content ?: ""
                val name = block["name"]?.jsonPrimitive?.content ?: ""
                toolBlocks[idx] = Triple(toolId, name, StringBuilder())
            }
            null to false
        }

        "content_block_delta" -> {
            val idx = event["index"]?.jsonPrimitive?.intOrNull ?: return null to false
            val delta = event["delta"]?.jsonObject ?: return null to false
            when (delta["type"]?.jsonPrimitive?.content) {
                "text_delta" -> {
                    val text = delta["text"]?.jsonPrimitive?.content ?: ""
                    // Each text delta becomes its own chunk at once; nothing is buffered.
                    ChatChunk(content = text) to false
                }
                "thinking_delta" -> {
                    val thinking = delta["thinking"]?.jsonPrimitive?.content ?: ""
                    // Thinking text shares the content field with reply text, so collectors can
                    // tell it apart only by the "[Thinking] " prefix.
                    ChatChunk(content = "[Thinking] $thinking") to false
                }
                // Signature deltas are not displayed and are dropped.
                "signature_delta" -> null to false
                "input_json_delta" -> {
                    val partialJson = delta["partial_json"]?.jsonPrimitive?.content ?: ""
                    // Fragments are appended to the builder for their block index; a delta for an
                    // unregistered index is dropped.
                    toolBlocks[idx]?.third?.append(partialJson)
                    null to false
                }
                else -> null to false
            }
        }

        "content_block_stop" -> {
            val idx = event["index"]?.jsonPrimitive?.intOrNull ?: return null to false
            // Stops for non-tool blocks find nothing in the map and emit nothing. Removing the
            // entry keeps the map to open tool blocks only.
            val (toolId, name, args) = toolBlocks.remove(idx) ?: return null to false
            val argsText = args.toString()
            // Fragments '{"a":' and '1}' join into {"a":1}. Empty or non-object text, such as an
            // empty input or an array, fails here and is wrapped as {"raw": text}.
            val argsJson = try {
                json.parseToJsonElement(argsText).jsonObject
            } catch (_: Exception) {
                buildJsonObject { put("raw", argsText) }
            }
            // One completed tool call is emitted per chunk, with empty content.
            ChatChunk(content = "", toolCalls = listOf(ToolCallData(id = toolId, function = FunctionCallData(name, argsJson)))) to false
        }

        "message_stop" -> ChatChunk(content = "", done = true) to true

        "error" -> {
            // Thrown as ProviderError with code 0, so chat rethrows it without retrying even
            // before any output.
            val errorMsg = event["error"]?.jsonObject
                ?.get("message")?.jsonPrimitive?.content ?: "Unknown Anthropic stream error"
            throw ProviderError.BadResponse(0, errorMsg)
        }

        else -> null to false
    }
}
