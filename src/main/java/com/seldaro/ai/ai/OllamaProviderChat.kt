package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readLine
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Streaming chat against `POST /api/chat`, emitted as a [ChatChunk] flow.
 * Tool definitions are sent only for tool-capable models; a non-200 response
 * surfaces as [ProviderError.BadResponse].
 */
internal fun OllamaProvider.chatFlow(
    model: String,
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>
): Flow<ChatChunk> = flow {
    val includeImages = OllamaProvider.matchesAny(model, OllamaProvider.VISION_CAPABLE_PATTERNS)
    val translatedMessages = translateMessages(messages, includeImages)
    val toolCapable = OllamaProvider.matchesAny(model, OllamaProvider.TOOL_CAPABLE_PATTERNS)
    // Only send the model tool definitions when the model is known tool-capable.
    val translatedTools = if (toolCapable) translateTools(tools) else emptyList()
    // Tools were requested but the active model can't take them, so they are omitted.
    if (tools.isNotEmpty() && !toolCapable) {
        Logger.i("OllamaProvider", "model '$model' is not tool-capable — sending ${tools.size} tool(s) would fail the turn, so they were omitted")
    }

    val body = buildJsonObject {
        put("model", model)
        put("messages", translatedMessages)
        put("stream", true)
        put("keep_alive", "10m")
        // The tools key is left out entirely when the list is empty.
        if (translatedTools.isNotEmpty()) put("tools", JsonArray(translatedTools))
    }

    httpClient.preparePost("$baseUrl/api/chat") {
        contentType(ContentType.Application.Json)
        setBody(body.toString())
    }.execute { response ->
        if (response.status.value != 200) {
            // The error body is read inside runCatching so that a failed read still ends in
            // BadResponse with the real status code, and never in a read exception.
            val text = runCatching { response.bodyAsText() }.getOrNull()
            val parsed = text?.let { tryExtractOllamaError(it, model) }
                ?: "HTTP ${response.status.value}"
            throw ProviderError.BadResponse(response.status.value, parsed)
        }
        val channel = response.bodyAsChannel()
        // Newline-delimited JSON frames; reading stops once the collecting coroutine is no longer active.
        while (currentCoroutineContext().isActive) {
            // A closed channel ends the loop even if no done frame arrived.
            val line = channel.readLine() ?: break
            if (line.isEmpty()) continue
            val frame = try {
                json.parseToJsonElement(line).jsonObject
            } catch (_: Exception) {
                // A frame that does not parse is skipped, so one bad line does not end the whole
                // stream.
                continue
            }
            val message = frame["message"]?.jsonObject
            // A frame without content still emits a chunk with an empty token, so tool calls and
            // the done flag still reach the collector.
            val token = message?.get("content")?.jsonPrimitive?.content ?: ""
            val done = frame["done"]?.jsonPrimitive?.boolean ?: false
            val calls = message?.get("tool_calls")?.jsonArray?.let(::parseOllamaToolCalls)
            emit(ChatChunk(token, calls, done))
            if (done) break
        }
    }
}
