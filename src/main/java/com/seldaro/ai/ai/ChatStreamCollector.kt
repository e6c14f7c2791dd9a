/*
 * Turns Mistral chat SSE events into ChatChunk emissions. Text deltas go out as non-terminal
 * chunks. Tool-call fragments are merged into accumulatedToolCalls, keyed by their stream index
 * through indexToSlot. A terminal chunk carrying the merged tool calls is emitted on [DONE] or
 * when finish_reason becomes tool_calls. The sawDone and emittedContent Refs are shared with
 * ChatResponseHandler, which reads them after the stream ends.
 */
package com.seldaro.ai.ai

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Collector for SSE events in chat streaming.
 */
internal class ChatStreamCollector(
    private val sawDone: Ref.BooleanRef,
    private val accumulatedToolCalls: MutableList<MistralProvider.AccumulatedToolCall>,
    private val collector: FlowCollector<ChatChunk>,
    private val provider: MistralProvider,
    private val indexToSlot: MutableMap<Int, Int>,
    private val finishReason: Ref.ObjectRef<String?>,
    private val emittedContent: Ref.BooleanRef
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // After cancellation, remaining events are dropped without emitting anything.
        if (!currentCoroutineContext().isActive) return
        val data = value.data
        if (data.isEmpty()) return
        if (data == "[DONE]") {
            // The tool_calls branch also sets sawDone, so a later [DONE] does not add a second
            // terminal chunk.
            if (sawDone.element) return
            sawDone.element = true
            val toolCalls = if (accumulatedToolCalls.isNotEmpty()) {
                accumulatedToolCalls.map { it.toToolCallData(provider.json) }
            } else null
            collector.emit(ChatChunk(content = "", toolCalls = toolCalls, done = true))
            return
        }
        // Lines that are not valid JSON objects are skipped, and the stream continues.
        val parsed = try {
            provider.json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }
        val choices = parsed["choices"]?.jsonArray ?: return
        if (choices.isEmpty()) return
        // Only the first choice is read; any others are ignored.
        val choiceObj = choices[0].jsonObject

        // Capture finish_reason when present
        val finishReasonValue = choiceObj["finish_reason"]?.jsonPrimitive?.contentOrNull
        // finishReason is kept across events, and null or empty values never overwrite it.
        if (!finishReasonValue.isNullOrEmpty()) finishReason.element = finishReasonValue

        val delta = choiceObj["delta"]?.jsonObject ?: return

        val content = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""
        val toolCallsArray = delta["tool_calls"]?.jsonArray
        if (toolCallsArray != null) {
            for (tcEl in toolCallsArray) {
                val tcObj = tcEl.jsonObject
                // Accumulate tool call fragments by their stream index.
                val streamIndex = tcObj["index"]?.jsonPrimitive?.int ?: 0
                // New stream indices are appended in order of first appearance, so indices 0 then
                // 2 map to slots 0 and 1.
                val slot = indexToSlot.getOrPut(streamIndex) {
                    accumulatedToolCalls.add(MistralProvider.AccumulatedToolCall())
                    accumulatedToolCalls.size - 1
                }
                val acc = accumulatedToolCalls[slot]

                tcObj["id"]?.jsonPrimitive?.content?.let { acc.id = it }
                tcObj["type"]?.jsonPrimitive?.content?.let { acc.type = it }
                val funcObj = tcObj["function"]?.jsonObject
                if (funcObj != null) {
                    funcObj["name"]?.jsonPrimitive?.content?.let { acc.functionName = it }
                    // Arguments arrive in pieces and are concatenated, whereas id, type and name
                    // are replaced by the latest value.
                    funcObj["arguments"]?.jsonPrimitive?.content?.let { acc.argumentsBuffer.append(it) }
                }
            }
        }

        // finishReason persists across events, so this condition holds for the event that sets it
        // and for any event that follows. Any text content in the same event is not emitted.
        if (finishReason.element == "tool_calls") {
            sawDone.element = true
            val toolCalls = accumulatedToolCalls.map { it.toToolCallData(provider.json) }
            collector.emit(ChatChunk(content = "", toolCalls = toolCalls, done = true, finishReason = finishReason.element))
        } else if (content.isNotEmpty()) {
            collector.emit(ChatChunk(content = content, done = false))
            emittedContent.element = true
        }
    }
}
