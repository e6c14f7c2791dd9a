package com.seldaro.ai.ai

import com.seldaro.core.constant.SeldaroConfig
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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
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
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Provider backed by the hosted backend, authenticated with the signed-in session token
 * instead of a user-supplied API key.
 *
 *  - [listModels]: fixed catalog of models offered through the hosted backend.
 *  - [validateApiKey]: checks the stored session token against /api/subscription, with
 *    401/403 reported as an expired session.
 *  - [chat]: streams from /api/ai/chat. When the backend is unreachable or answers with a
 *    5xx, a single ChatChunk with [BACKEND_UNAVAILABLE_MESSAGE] and the error code
 *    "backend_unavailable" is emitted so the UI can point to BYOK setup.
 */
class SeldaroHostedProvider(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
) : AIProvider {

    private val baseUrl = SeldaroConfig.shared().activeServerAddress

    private val appId = "YOUR_APP_ID"

    private companion object {
        /** Message surfaced when the hosted backend is not reachable. */
        const val BACKEND_UNAVAILABLE_MESSAGE =
            "Seldaro hosted chat is launching soon. In the meantime, add your own API " +
                "key in Settings → Providers to use Claude, OpenAI, or Gemini directly."

        /** Cap on how long /api/subscription is allowed to block [validateApiKey] before we give up and report "Timed out". */
        const val VALIDATION_TIMEOUT_MS = 10_000L
    }

    private val json = Json { ignoreUnknownKeys = true }

    override val name: String = "Seldaro AI (subscription)"
    override val identifier: String = "seldaro-hosted"
    override val requiresApiKey: Boolean = false
    override val requiresSubscription: Boolean = true

    /** The session access token is stored under "access_token". */
    private fun getSessionToken(): String? =
        credentialStorage.get("access_token")

    override suspend fun isAvailable(): Boolean {
        // Available iff the user has a signed-in session. The actual subscription state
        // (active vs. expired) is checked at chat time and surfaced via the stream.
        return !getSessionToken().isNullOrEmpty()
    }

    override suspend fun listModels(): List<AIModel> {
        // Fixed catalog of models offered through the hosted backend.
        return listOf(
            AIModel("claude-opus-4-8", "Claude Opus 4.8", identifier, 1_000_000, supportsTools = true,
                capabilities = com.seldaro.ai.ai.ModelCapabilities(1_000_000, true, true)),
            AIModel("claude-sonnet-4-6", "Claude Sonnet 4.6", identifier, 200_000, supportsTools = true,
                capabilities = com.seldaro.ai.ai.ModelCapabilities(200_000, true, true)),
            AIModel("gpt-4o", "GPT-4o", identifier, 128_000, supportsTools = true,
                capabilities = com.seldaro.ai.ai.ModelCapabilities(128_000, true, true)),
            AIModel("gemini-2.5-flash", "Gemini 2.5 Flash", identifier, 1_000_000, supportsTools = true,
                capabilities = com.seldaro.ai.ai.ModelCapabilities(1_000_000, true, true)),
        )
    }

    override suspend fun validateApiKey(apiKey: String): ValidationResult {
        // The hosted provider has no API key — [apiKey] is the session token. It is
        // validated against /api/subscription with the same X-App-ID header the chat
        // request sends, so a 401/403 response means the session has expired.
        if (apiKey.isBlank()) return ValidationResult.Failure("Not signed in", isTransient = false)
        return try {
            // Only the status code is read and the body is ignored. The whole request, including
            // connecting, counts against the 10 s limit.
            val status = withTimeout(VALIDATION_TIMEOUT_MS) {
                httpClient.get("$baseUrl/api/subscription") {
                    bearerAuth(apiKey)
                    header("X-App-ID", appId)
                }.status.value
            }
            // 429 is grouped with 5xx as retryable. Any other non-200 code, including other 4xx
            // and 3xx, is a non-retryable failure.
            when (status) {
                200 -> ValidationResult.Success
                401, 403 -> ValidationResult.Failure("Seldaro session expired — sign in again", isTransient = false)
                // 5xx and 429 are transient — the user's session is fine; they should retry.
                in 500..599, 429 -> ValidationResult.Failure("HTTP $status — try again shortly", isTransient = true)
                else -> ValidationResult.Failure("HTTP $status", isTransient = false)
            }
        } catch (e: CancellationException) {
            // Only the timeout is reported; any other cancellation must propagate.
            if (e !is TimeoutCancellationException) throw e
            // withTimeout throws TimeoutCancellationException, which is a CancellationException,
            // so it lands in this handler and not the generic Exception one below. Swapping the
            // two catch blocks would report a timeout as a network error.
            Logger.w("SeldaroHostedProvider", "validateApiKey timed out after ${VALIDATION_TIMEOUT_MS}ms")
            ValidationResult.Failure("Timed out", isTransient = true)
        } catch (e: Exception) {
            // Connection and other I/O errors are treated as transient, so they are retryable.
            // When the exception carries no message, "Network error" is used.
            Logger.w("SeldaroHostedProvider", "validateApiKey failed: ${e.message}", e)
            ValidationResult.Failure(e.message ?: "Network error", isTransient = true)
        }
    }

    override fun chat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
    ): Flow<ChatChunk> = flow {
        // The token is read when the flow is collected, not when chat() is called. A sign-in or
        // sign-out between the two is therefore picked up.
        val token = getSessionToken()
        if (token.isNullOrEmpty()) {
            emit(
                ChatChunk(
                    content = "[Seldaro hosted: not signed in. Log in via the Seldaro account to use this provider.]",
                    done = true,
                    finishReason = "auth_error",
                ),
            )
            return@flow
        }

        // The tools key is left out entirely when the list is empty. For example, model "gpt-4o",
        // one user message "hi" and no tools give
        // {"model":"gpt-4o","messages":[{"role":"user","content":"hi"}],"stream":true}.
        val payload = buildJsonObject {
            put("model", model)
            put("messages", translateMessages(messages))
            if (tools.isNotEmpty()) put("tools", JsonArray(translateTools(tools)))
            put("stream", true)
        }

        var emitting = false
        suspend fun send(chunk: ChatChunk) {
            emitting = true
            emit(chunk)
            emitting = false
        }

        try {
            // preparePost with execute keeps the response open only inside the block, so the body
            // can be consumed as a stream. The response is released when the block returns.
            httpClient.preparePost("$baseUrl/api/ai/chat") {
                contentType(ContentType.Application.Json)
                bearerAuth(token)
                header("X-App-ID", appId)
                setBody(payload.toString())
            }.execute { response ->
                val status = response.status.value
                // Every non-200 path emits exactly one chunk with isComplete = true and an
                // errorCode, then ends the stream.
                if (status != 200) {
                    // The body is only needed for the 402 message and the log line. A failed read
                    // becomes an empty string, so the status still maps to a chunk.
                    val body = runCatching { response.bodyAsText() }.getOrDefault("")
                    when {
                        status == 401 -> {
                            Logger.w("SeldaroHostedProvider", "401 from /api/ai/chat — session likely expired")
                            send(ChatChunk("Seldaro session expired. Please sign in again from the Seldaro account screen.", done = true, finishReason = "auth_error"))
                        }
                        status == 402 -> {
                            // 402 = subscription limit reached. Prefer the backend's own
                            // message over the generic copy.
                            send(
                                ChatChunk(
                                    parseErrorMessage(body)
                                        ?: "You've reached the limit for your current Seldaro subscription. " +
                                            "Upgrade your plan or wait until your quota resets.",
                                    done = true,
                                    finishReason = "subscription_limit",
                                ),
                            )
                        }
                        status in 500..599 -> {
                            // Surface the launching-soon notice. The [errorCode] field lets
                            // the UI render a BYOK CTA.
                            Logger.i("SeldaroHostedProvider", "Seldaro hosted chat backend returned $status; surfacing launching-soon notice")
                            send(ChatChunk(BACKEND_UNAVAILABLE_MESSAGE, done = true, finishReason = "backend_unavailable"))
                        }
                        else -> {
                            // The body is cut to 500 characters to keep log lines bounded.
                            Logger.w("SeldaroHostedProvider", "Unexpected status $status from /api/ai/chat: ${body.take(500)}")
                            send(ChatChunk("Seldaro hosted chat failed with HTTP $status.", done = true, finishReason = "backend_unavailable"))
                        }
                    }
                    // This leaves the execute block, so no stream parsing happens for a non-200
                    // response.
                    return@execute
                }

                // 200: parse the OpenAI-style SSE stream and forward content and tool-call deltas.
                val channel = response.bodyAsChannel()
                val accumulatedToolCalls = mutableMapOf<Int, MistralProvider.AccumulatedToolCall>()
                parseSseStream(channel).collect { sse ->
                    if (!currentCoroutineContext().isActive) return@collect
                    // Events without data produce nothing.
                    if (sse.data.isEmpty()) return@collect
                    // [DONE] yields an empty chunk marked complete, carrying the accumulated tool
                    // calls or null when none arrived. Text chunks before it all have
                    // isComplete = false.
                    if (sse.data == "[DONE]") { send(ChatChunk("", toolCalls = accumulatedToolCalls.values.map { it.toToolCallData(json) }.takeIf { it.isNotEmpty() }, done = true)); return@collect }
                    // Data that is not a JSON object is dropped, so one malformed event does not
                    // end the stream.
                    val obj = try { json.parseToJsonElement(sse.data).jsonObject } catch (_: Exception) { return@collect }
                    val choices = obj["choices"]?.jsonArray
                    // OpenAI-style events carry text at choices[0].delta.content. Otherwise a
                    // top-level content field is used. For example,
                    // {"choices":[{"delta":{"content":"Hi"}}]} forwards "Hi".
                    val deltaText = if (choices != null && choices.isNotEmpty()) {
                        choices[0].jsonObject["delta"]?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull ?: ""
                    } else {
                        obj["content"]?.jsonPrimitive?.contentOrNull ?: ""
                    }
                    // Tool-call fragments are merged by index (a missing index joins call 0): id and
                    // name take the last value seen, argument pieces are appended in order.
                    choices?.firstOrNull()?.jsonObject?.get("delta")?.jsonObject?.get("tool_calls")?.jsonArray?.forEach { tc ->
                        val tcObj = tc.jsonObject
                        val acc = accumulatedToolCalls.getOrPut(tcObj["index"]?.jsonPrimitive?.intOrNull ?: 0) { MistralProvider.AccumulatedToolCall() }
                        tcObj["id"]?.jsonPrimitive?.contentOrNull?.let { acc.id = it }
                        tcObj["function"]?.jsonObject?.let { fn ->
                            fn["name"]?.jsonPrimitive?.contentOrNull?.let { acc.functionName = it }
                            fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { acc.argumentsBuffer.append(it) }
                        }
                    }
                    // Empty deltas are not emitted, so every non-final chunk has text.
                    if (deltaText.isNotEmpty()) send(ChatChunk(deltaText, done = false))
                }
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Must propagate so structured cancellation works.
            throw e
        } catch (e: Exception) {
            // Network failures get the same launching-soon notice as a 5xx response.
            if (emitting) throw e
            Logger.w("SeldaroHostedProvider", "chat() network failure: ${e.message}", e)
            // This can follow text chunks already emitted if reading the stream fails partway.
            // Cancellation never reaches here because it is rethrown above.
            emit(ChatChunk(BACKEND_UNAVAILABLE_MESSAGE, done = true, finishReason = "backend_unavailable"))
        }
    }

    override fun countTokensEstimate(messages: List<ChatMessage>): Int =
        TokenEstimator.estimateMessages(messages)

    private fun translateMessages(messages: List<ChatMessage>) = buildJsonArray {
        for (msg in messages) {
            when (msg) {
                is ChatMessage.System -> add(buildJsonObject { put("role", "system"); put("content", msg.content) })
                is ChatMessage.User -> add(
                    buildJsonObject {
                        put("role", "user")
                        // With no images, content is a plain string. With images, it becomes a
                        // parts array: an optional text part first, then one image_url part per
                        // image as a data URL, e.g. data:image/png;base64,....
                        if (msg.images.isEmpty()) {
                            put("content", msg.content)
                        } else {
                            putJsonArray("content") {
                                if (msg.content.isNotEmpty()) {
                                    add(buildJsonObject { put("type", "text"); put("text", msg.content) })
                                }
                                for (img in msg.images) {
                                    add(buildJsonObject {
                                        put("type", "image_url")
                                        putJsonObject("image_url") {
                                            put("url", "data:${img.mediaType};base64,${img.base64}")
                                        }
                                    })
                                }
                            }
                        }
                    },
                )
                is ChatMessage.Assistant -> add(
                    buildJsonObject {
                        put("role", "assistant")
                        // An assistant message carrying only tool calls has no content key at all.
                        if (msg.content.isNotEmpty()) put("content", msg.content)
                        // A null toolCalls omits the key, while an empty list writes an empty
                        // tool_calls array.
                        msg.toolCalls?.let { calls ->
                            putJsonArray("tool_calls") {
                                for (c in calls) {
                                    add(buildJsonObject {
                                        // The id is written only when present.
                                        c.id?.let { put("id", it) }
                                        put("type", "function")
                                        putJsonObject("function") {
                                            put("name", c.function.name)
                                            // Arguments are sent in their string form rather than
                                            // as a nested object.
                                            put("arguments", c.function.arguments.toString())
                                        }
                                    })
                                }
                            }
                        }
                    },
                )
                is ChatMessage.Tool -> add(
                    buildJsonObject {
                        put("role", "tool")
                        put("content", msg.content)
                        // tool_call_id is omitted when null.
                        msg.toolCallId?.let { put("tool_call_id", it) }
                    },
                )
            }
        }
    }

    private fun translateTools(tools: List<ToolDefinition>): List<JsonObject> = tools.map { t ->
        buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", t.name)
                put("description", t.description)
                // The parameters schema is embedded as given.
                put("parameters", t.parameters)
            }
        }
    }

    /** Best-effort extraction of a human-readable error message from a backend error body
     * (`{"error":{"message":"..."}}` or `{"message":"..."}`). */
    private fun parseErrorMessage(body: String): String? = try {
        // A body that is not JSON, or not an object, throws here and returns null, so the caller
        // falls back to its own text. error.message is preferred over a top-level message.
        val el = json.parseToJsonElement(body)
        val obj = el.jsonObject
        obj["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
            ?: obj["message"]?.jsonPrimitive?.content
    } catch (_: Exception) {
        null
    }
}
