/*
 * Turns a streamed Gemini chat response into ChatChunk emissions. streamChatResponse reads the
 * body as SSE events and passes each one to a private collector. The collector parses the event
 * JSON, logs token usage and forwards text parts at once. It holds function calls back until a
 * finish reason arrives. Three pieces of state are shared by reference: whether text went out,
 * whether a done chunk was sent, and the collected calls. When no finish reason produced a done
 * chunk, the function adds one after collection.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private class GeminiChatCollector(
    private val provider: GeminiProvider,
    private val flow: FlowCollector<ChatChunk>,
    private val emittedContent: Ref.BooleanRef,
    private val functionCalls: MutableList<ToolCallData>,
    private val doneEmitted: Ref.BooleanRef,
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Once the coroutine is cancelled, every later event is ignored, so no chunk goes
        // downstream.
        if (!currentCoroutineContext().isActive) return
        val data = value.data
        if (data.isEmpty()) return
        // An event whose data is not a JSON object is skipped, and the stream carries on.
        val json =
                try {
                    provider.json.parseToJsonElement(data).jsonObject
                } catch (_: Exception) {
                    return
                }

        // Token usage is only logged. An event may carry usage alongside candidates, so processing
        // continues after it.
        val usage = json["usageMetadata"]?.jsonObject
        if (usage != null) {
            val prompt = usage["promptTokenCount"]?.jsonPrimitive?.content
            val output = usage["candidatesTokenCount"]?.jsonPrimitive?.content
            if (prompt != null || output != null) {
                Logger.d("GeminiProvider", "tokens: prompt=$prompt, output=$output")
            }
        }

        val candidates = json["candidates"]?.jsonArray ?: return
        if (candidates.isEmpty()) return
        // Only the first candidate is read; any others are ignored.
        val candidate = candidates[0].jsonObject
        val content = candidate["content"]?.jsonObject
        // An event with no content or parts has nothing to stream, but its finishReason is still
        // acted on: a safety block usually arrives in that shape.
        val parts = content?.get("parts")?.jsonArray.orEmpty()
        val finishReason = candidate["finishReason"]?.jsonPrimitive?.content

        for (part in parts) {
            val p = part.jsonObject
            val text = p["text"]?.jsonPrimitive?.content
            if (text != null && text.isNotEmpty()) {
                flow.emit(ChatChunk(content = text, done = false))
                emittedContent.element = true
            }
            // Function calls accumulate across events. A missing name becomes an empty string and
            // missing args an empty object.
            val fc = p["functionCall"]?.jsonObject
            if (fc != null) {
                val name = fc["name"]?.jsonPrimitive?.content ?: ""
                val args = fc["args"]?.jsonObject ?: JsonObject(emptyMap())
                functionCalls.add(ToolCallData(function = FunctionCallData(name, args)))
            }
        }

        if (finishReason != null) {
            when (finishReason) {
                "SAFETY" -> {
                    // Setting the flag first stops streamChatResponse from adding a second done
                    // chunk. Any collected function calls are not sent on this path.
                    doneEmitted.element = true
                    flow.emit(ChatChunk(content = "[Response blocked by safety filter]", done = false))
                    flow.emit(ChatChunk(done = true))
                }
                else ->
                    when (finishReason) {
                        "STOP",
                        "MAX_TOKENS" -> {
                            doneEmitted.element = true
                            // A list with no calls is sent as null; two functionCall parts spread
                            // over earlier events arrive together here.
                            flow.emit(
                                    ChatChunk(
                                            content = "",
                                            toolCalls =
                                                    functionCalls.takeIf { it.isNotEmpty() },
                                            done = true
                                    )
                            )
                        }
                        "LANGUAGE",
                        "BLOCKLIST",
                        "MALFORMED_FUNCTION_CALL",
                        "SPII",
                        "OTHER",
                        "RECITATION",
                        "PROHIBITED_CONTENT" -> {
                            // These reasons close the turn with an empty done chunk and drop any
                            // collected calls.
                            doneEmitted.element = true
                            flow.emit(ChatChunk(done = true))
                        }
                        // Unknown finish reasons end this event without a done chunk.
                        else -> return
                    }
            }
        }
    }
}

/**
 * Streams a successful response's SSE events into [collector]. [onContent] runs once text has
 * gone downstream, also when the stream then fails, so the caller stops retrying. A stream that
 * ends without a terminal finishReason still gets one done chunk.
 */
internal suspend fun streamChatResponse(
    response: HttpResponse,
    collector: FlowCollector<ChatChunk>,
    provider: GeminiProvider,
    onContent: () -> Unit,
) {
    // Ref holders let the collector's writes be read here after collection ends.
    val emittedContent = Ref.BooleanRef()
    val doneEmitted = Ref.BooleanRef()
    val functionCalls = mutableListOf<ToolCallData>()
    try {
        parseSseStream(response.bodyAsChannel())
            .collect(GeminiChatCollector(provider, collector, emittedContent, functionCalls, doneEmitted))
    } finally {
        // In finally, so a stream that fails after sending text still reports it.
        if (emittedContent.element) onContent()
    }
    // Example: text parts followed by an unrecognised finishReason leave the flag false, so this
    // done chunk is sent.
    if (!doneEmitted.element) {
        collector.emit(ChatChunk(content = "", toolCalls = functionCalls.takeIf { it.isNotEmpty() }, done = true))
    }
}
