/*
 * Turns a stream of server-sent events from a chat API into ChatChunk emissions on a downstream
 * flow, forwarding text and thinking deltas as they arrive and assembling tool-call arguments
 * across several events. State for the block being streamed lives in Ref holders passed to the
 * constructor, so values written here are visible to anything holding the same references.
 * content_block_start resets the per-block holders, deltas append to them, and content_block_stop
 * turns a finished tool block into a ToolCallData. message_delta records the stop reason, and
 * message_stop emits the final done chunk carrying any collected tool calls.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Collector for SSE stream events from Anthropic API. */
private class ClaudeChatCollector(
    private val flow: FlowCollector<ChatChunk>,
    private val toolUseBlocks: MutableList<ToolCallData>,
    private val provider: ClaudeProvider,
    private val stopReason: Ref.ObjectRef<String>,
    private val currentBlockType: Ref.ObjectRef<String>,
    private val currentToolId: Ref.ObjectRef<String>,
    private val currentToolName: Ref.ObjectRef<String>,
    private val currentToolInput: Ref.ObjectRef<StringBuilder>,
    private val currentThinkingText: Ref.ObjectRef<StringBuilder>,
    private val emittedContent: Ref.BooleanRef
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Once the collecting coroutine is cancelled, every remaining event is dropped without
        // emitting anything.
        if (!currentCoroutineContext().isActive) return
        val sseEvent = value
        if (sseEvent.event == "message_stop") {
            // toolCalls is null rather than an empty list when no tool block has completed.
            flow.emit(ChatChunk(content = "", done = true, toolCalls = if (toolUseBlocks.isNotEmpty()) toolUseBlocks else null))
            return
        }
        val data = sseEvent.data
        if (data.isEmpty()) return
        // An event whose data is not valid JSON, or is JSON but not an object, is skipped silently
        // rather than failing the stream.
        val payload = try { provider.json.parseToJsonElement(data).jsonObject } catch (e: Exception) { return }
        // A missing type becomes an empty string, which matches no branch, so the event is
        // ignored.
        when (payload["type"]?.jsonPrimitive?.content ?: "") {
            "content_block_start" -> {
                val cb = payload["content_block"]?.jsonObject
                // The block type is remembered so that content_block_stop knows how to finish this
                // block; a start event without content_block leaves it empty.
                currentBlockType.element = cb?.get("type")?.jsonPrimitive?.content ?: ""
                when {
                    currentBlockType.element == "tool_use" -> {
                        currentToolId.element = cb?.get("id")?.jsonPrimitive?.content ?: ""
                        currentToolName.element = cb?.get("name")?.jsonPrimitive?.content ?: ""
                        // A fresh builder keeps partial JSON from an earlier tool block out of
                        // this one.
                        currentToolInput.element = StringBuilder()
                    }
                    currentBlockType.element == "thinking" -> currentThinkingText.element = StringBuilder()
                }
            }
            "content_block_delta" -> {
                val delta = payload["delta"]?.jsonObject ?: return
                when (delta["type"]?.jsonPrimitive?.content ?: "") {
                    "text_delta" -> {
                        val t = delta["text"]?.jsonPrimitive?.content ?: ""
                        if (t.isNotEmpty()) { flow.emit(ChatChunk(content = t, done = false)); emittedContent.element = true }
                    }
                    "thinking_delta" -> {
                        val thinking = delta["thinking"]?.jsonPrimitive?.content ?: ""
                        currentThinkingText.element.append(thinking)
                        // Thinking text goes to the same flow as answer text, marked with a
                        // prefix, and both kinds set emittedContent.
                        if (thinking.isNotEmpty()) { flow.emit(ChatChunk(content = "[Thinking] $thinking", done = false)); emittedContent.element = true }
                    }
                    "input_json_delta" -> currentToolInput.element.append(delta["partial_json"]?.jsonPrimitive?.content ?: "")
                }
            }
            "content_block_stop" -> {
                // A tool block whose start carried no name is dropped here, and its id and input
                // stay until the next tool start replaces them.
                when (currentBlockType.element) {
                    "tool_use" -> if (currentToolName.element.isNotEmpty()) {
                        val capturedArgs = currentToolInput.element.toString()
                        val capturedToolName = currentToolName.element
                        // Arguments are parsed only when the block closes, because each
                        // partial_json fragment is not valid JSON on its own: fragments {"city":
                        // and "Oslo"} parse only once joined. A tool block with no input deltas
                        // leaves an empty string, which fails to parse and takes the malformed
                        // path.
                        val insideObject = try {
                            provider.json.parseToJsonElement(capturedArgs).jsonObject
                        } catch (e: Exception) {
                            // Only the first 500 characters of the arguments are logged.
                            Logger.w("ClaudeProvider", "Failed to parse tool arguments for tool=$capturedToolName, args=${capturedArgs.take(500)}", e)
                            null
                        }
                        if (insideObject == null) {
                            // Malformed JSON from the stream: keep the raw text
                            // and flag the tool call as malformed.
                            val safeRaw = capturedArgs.take(2000)
                            // The raw text kept in the call is capped at 2000 characters, and an
                            // empty id becomes null.
                            toolUseBlocks.add(
                                ToolCallData(
                                    id = currentToolId.element.ifEmpty { null },
                                    `function` = FunctionCallData(
                                        name = capturedToolName,
                                        arguments = buildJsonObject {
                                            put("_raw", safeRaw)
                                            put("_error", "arguments JSON was malformed at content_block_stop")
                                        }
                                    ),
                                    malformedArguments = true
                                )
                            )
                        } else {
                            toolUseBlocks.add(ToolCallData(id = currentToolId.element.ifEmpty { null }, `function` = FunctionCallData(name = capturedToolName, arguments = insideObject)))
                        }
                        // Clearing the holders here means the next tool block starts clean even if
                        // its start event lacks an id.
                        currentToolId.element = ""; currentToolName.element = ""; currentToolInput.element = StringBuilder()
                    }
                    "thinking" -> currentThinkingText.element = StringBuilder()
                }
                // Reset for every block type, so later deltas are not tied to a block that has
                // already closed.
                currentBlockType.element = ""
            }
            "message_delta" -> stopReason.element = payload["delta"]?.jsonObject?.get("stop_reason")?.jsonPrimitive?.content
        }
    }
}
