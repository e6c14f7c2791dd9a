/*
 * Turns one Claude HTTP response into a stream of ChatChunk values, or into an error the caller
 * can retry. On status 200 the body is read as server-sent events, and each event type is paired
 * with the data that follows it. Text deltas are sent as they arrive and also kept for the final
 * chunk. Results go back through the Ref holders: emittedContent marks that text was sent, and
 * lastError with shouldRetry carry a retriable failure.
 */
package com.seldaro.ai.ai

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

internal suspend fun ClaudeProvider.handleChatResponse(
    response: HttpResponse,
    lastError: Ref.ObjectRef<Exception?>,
    shouldRetry: Ref.BooleanRef,
    collector: FlowCollector<ChatChunk>,
    emittedContent: Ref.BooleanRef,
) {
    val status = response.status.value
    val requestId = response.headers["x-request-id"]
    // Added only to error messages: empty when the header is absent, otherwise text like "
    // (request-id: abc)".
    val requestIdSuffix = requestId?.let { " (request-id: $it)" } ?: ""

    when (status) {
        200 -> {
            val channel = response.bodyAsChannel()
            val completedToolArgs = mutableListOf<String>()
            // Holds the latest event type so the next data event can be dispatched by it; reset
            // after each dispatch, so data with no type before it matches no branch.
            var currentEvent = ""
            var currentData = ""
            val textBuf = StringBuilder()
            var stopReason = ""
            val toolArgsBuf = StringBuilder()

            // Set from a tool_use block start until its content_block_stop; the argument buffer is
            // saved at stop only while this is non-null.
            var activeToolId: String? = null

            parseSseStream(channel).collect(event@{ event ->
                when (event) {
                    is SseEvent.EventType -> currentEvent = event.type
                    is SseEvent.Data -> currentData = event.json
                    is SseEvent.Done -> {
                        // The done chunk repeats the whole accumulated text, not a delta, and
                        // carries the stop reason from message_delta, which is empty if none
                        // arrived.
                        if (textBuf.isNotEmpty()) {
                            emittedContent.element = true
                        }
                        collector.emit(
                            ChatChunk(
                                content = textBuf.toString(),
                                usage = ChatUsage(),
                                done = true,
                                finishReason = stopReason,
                            ),
                        )
                        // Returns from this event's handler only; it does not cancel the
                        // collection.
                        return@event
                    }

                    is SseEvent.Error -> throw event.error
                }
                // Only data events reach the dispatch below, because type events were just stored
                // and Done and Error were handled above.
                if (event !is SseEvent.Data) return@event

                val eventType = currentEvent
                currentEvent = ""
                currentData = ""

                when (eventType) {
                    "content_block_start" -> {
                        // JSON that fails to parse skips the event instead of failing the stream.
                        val root = json.tryParseObject(event.json) ?: return@event
                        val block = root["content_block"]?.jsonObject ?: return@event
                        if (block["type"]?.jsonPrimitive?.contentOrNull == "tool_use") {
                            activeToolId = block["id"]?.jsonPrimitive?.contentOrNull
                            // Clears fragments left from an earlier block so arguments never mix
                            // between tools.
                            toolArgsBuf.setLength(0)
                        }
                    }

                    "content_block_delta" -> {
                        val root = json.tryParseObject(event.json) ?: return@event
                        val delta = root["delta"]?.jsonObject ?: return@event
                        val deltaType = delta["type"]?.jsonPrimitive?.contentOrNull
                        // Empty text deltas emit nothing and do not set emittedContent.
                        if (deltaType == "text_delta") {
                            val text = delta["text"]?.jsonPrimitive?.contentOrNull ?: ""
                            if (text.isNotEmpty()) {
                                textBuf.append(text)
                                emittedContent.element = true
                                collector.emit(
                                    ChatChunk(content = text, usage = ChatUsage(), done = false),
                                )
                            }
                        } else if (deltaType == "input_json_delta") {
                            // Partial JSON fragments are only joined here and are never parsed
                            // mid-stream.
                            toolArgsBuf.append(delta["partial_json"]?.jsonPrimitive?.contentOrNull ?: "")
                        }
                    }

                    "content_block_stop" -> {
                        if (activeToolId != null) {
                            completedToolArgs.add(toolArgsBuf.toString())
                            activeToolId = null
                            toolArgsBuf.setLength(0)
                        }
                    }

                    "message_delta" -> {
                        // Keeps the previous stop reason when a delta lacks one, so a later
                        // message_delta cannot erase it.
                        stopReason =
                            json
                                .tryParseObject(event.json)
                                ?.get("delta")
                                ?.jsonObject
                                ?.get("stop_reason")
                                ?.jsonPrimitive
                                ?.contentOrNull
                                ?: stopReason
                    }

                    "error" -> {
                        val err = json.tryParseObject(event.json)?.get("error")?.jsonObject
                        val message = err?.get("message")?.jsonPrimitive?.contentOrNull ?: "Claude sync error"
                        // Uses status 0 because the HTTP status was already 200; the throw leaves
                        // the collect and ends the stream.
                        throw ProviderError.BadResponse(0, message)
                    }
                }
            })
            // Leaves shouldRetry unchanged, so a completed stream is not retried.
            return
        }

        else -> {
            val message = "Claude API error $status: ${response.bodyAsText()}$requestIdSuffix"
            // Statuses in nonRetriableStatuses throw at once; any other non-200 status is stored
            // with shouldRetry set so the caller can try again.
            if (status in nonRetriableStatuses) throw ProviderError.BadResponse(status, message)
            lastError.element = ProviderError.BadResponse(status, message)
            shouldRetry.element = true
            return
        }
    }
}
