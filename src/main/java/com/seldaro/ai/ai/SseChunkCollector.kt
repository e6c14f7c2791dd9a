/*
 * Turns server-sent events from a streaming chat completion into ChatChunk emissions. Text deltas
 * are forwarded as they arrive, tool-call fragments are merged by index into accumulated calls,
 * and the "[DONE]" event emits one final chunk carrying those calls. The Ref holders, list and map
 * come from the caller, so after collection it can read whether the terminator arrived, the last
 * finish reason and whether any text went out.
 */
package com.seldaro.ai.ai

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class SseChunkCollector(
    private val provider: OpenAIProvider,
    private val sawDone: BooleanRef,
    private val finishReason: ObjectRef<String?>,
    private val accumulatedToolCalls: MutableList<OpenAIProvider.AccumulatedToolCall>,
    private val indexToSlot: MutableMap<Int, Int>,
    private val collector: FlowCollector<ChatChunk>,
    private val emittedContent: BooleanRef
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // Once the coroutine is cancelled, events are ignored without throwing.
        if (!currentCoroutineContext().isActive) return
        val data = value.data
        if (data.isEmpty()) return
        if (data == "[DONE]") {
            sawDone.element = true
            // finishReason holds the last non-empty value from earlier events, so a filtered
            // stream gets a notice before the final chunk.
            if (finishReason.element == "content_filter") {
                collector.emit(ChatChunk("[Response filtered by content policy]"))
            }
            // toolCalls is null rather than an empty list when no fragment arrived.
            collector.emit(ChatChunk("", toolCalls = accumulatedToolCalls.map { it.toToolCallData(provider.json) }.takeIf { accumulatedToolCalls.isNotEmpty() }, done = true))
            return
        }
        val chunkJson = try {
            provider.json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }
        val choice = chunkJson["choices"]?.jsonArray?.firstOrNull()?.jsonObject ?: return
        choice["finish_reason"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { finishReason.element = it }
        val delta = choice["delta"]?.jsonObject ?: return
        val content = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""
        delta["tool_calls"]?.jsonArray?.forEach { tcElement ->
            val tcChunk = tcElement.jsonObject
            // A fragment without an index is treated as index 0.
            val index = tcChunk["index"]?.jsonPrimitive?.int ?: 0
            // Fragments of one streamed tool call share an index; each index maps to one accumulated slot.
            val acc = indexToSlot[index]?.let { accumulatedToolCalls[it] } ?: run {
                val newAcc = OpenAIProvider.AccumulatedToolCall(index)
                accumulatedToolCalls.add(newAcc)
                // Example: with an empty list, the first fragment with index 2 gets slot 0, so
                // indexToSlot[2] = 0 and later index-2 fragments update that entry.
                accumulatedToolCalls.size - 1
            }.let { indexToSlot[index] = it; accumulatedToolCalls[it] }
            tcChunk["id"]?.jsonPrimitive?.contentOrNull?.let { acc.id = it }
            tcChunk["type"]?.jsonPrimitive?.contentOrNull?.let { acc.type = it }
            tcChunk["function"]?.jsonObject?.let { fn ->
                fn["name"]?.jsonPrimitive?.contentOrNull?.let { acc.functionName = it }
                // Argument pieces are concatenated in event order, while id, type and name keep
                // the latest value.
                fn["arguments"]?.jsonPrimitive?.contentOrNull?.let { acc.argumentsBuffer.append(it) }
            }
        }
        // Deltas with only tool calls emit nothing here.
        if (content.isNotEmpty()) {
            collector.emit(ChatChunk(content = content, done = false))
            emittedContent.element = true
        }
    }
}
