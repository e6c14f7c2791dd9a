/*
 * Turns a stream of server-sent chat-completion events into ChatChunk emissions on a downstream
 * flow. Each event's data is parsed as JSON; reasoning and content deltas are forwarded as they
 * arrive, while tool-call fragments are merged into slots keyed by their stream index. All mutable
 * state (done flag, last finish reason, content flag, slot list and index map) is held in objects
 * passed to the constructor, so it persists across events and stays visible to their owner. The
 * "[DONE]" event ends the stream with a final chunk carrying any assembled tool calls.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.jvm.internal.Ref

/**
 * Per-event collector used in the streaming chat() loop of DeepSeekProvider.
 *
 * Handles:
 * - [DONE] sentinel: emits accumulated tool calls and finish chunk, sets sawDone
 * - Reasoning content deltas: emits as "[Reasoning] " prefix
 * - Regular content deltas: emits ChatChunk with content
 * - Tool call delta accumulation: appends to index→slot map in accumulatedToolCalls
 * - Usage extraction for reasoning token logging (reasoner)
 */
private class ChatEventCollector(
    private val sawDone: Ref.BooleanRef,
    private val finishReason: Ref.ObjectRef<String>,
    private val flow: FlowCollector<ChatChunk>,
    private val accumulatedToolCalls: MutableList<DeepSeekProvider.AccumulatedToolCall>,
    private val provider: DeepSeekProvider,
    private val isReasoner: Boolean,
    private val emittedContent: Ref.BooleanRef,
    private val indexToSlot: MutableMap<Int, Int>
) : FlowCollector<SseEvent> {
    override suspend fun emit(value: SseEvent) {
        // A cancelled coroutine drops the event without emitting anything.
        if (!coroutineContext.isActive) return

        val data = value.data
        if (data.isEmpty()) return

        // ── [DONE] sentinel ──────────────────────────────────────────
        if (data == "[DONE]") {
            sawDone.element = true
            // finishReason was recorded from an earlier event, so a filtered response gets a
            // notice chunk just before the terminal chunk.
            if (finishReason.element == "content_filter") {
                flow.emit(ChatChunk("[Response filtered by content policy]"))
            }
            // Emit accumulated tool calls on stream end
            val toolCalls = if (accumulatedToolCalls.isNotEmpty()) {
                // Tool calls are only surfaced here, once, after every fragment has been appended;
                // an empty list yields null rather than an empty list.
                accumulatedToolCalls.map { it.toToolCallData(provider.json) }
            } else null
            flow.emit(ChatChunk(content = "", done = true, toolCalls = toolCalls))
            return
        }

        // ── Parse JSON ───────────────────────────────────────────────
        val json: JsonObject
        // Events whose data is not a JSON object are skipped rather than ending the stream.
        try { json = provider.json.parseToJsonElement(data).jsonObject } catch (_: Exception) { return }

        // Extract reasoning tokens for reasoner logging
        if (isReasoner) {
            val usage = json["usage"] as? JsonObject
            val completionDetails = usage?.get("completion_tokens_details")?.jsonObject
            // Reasoning token counts are only logged, never emitted downstream.
            val reasoningTokens = completionDetails?.get("reasoning_tokens")?.jsonPrimitive?.int
            if (reasoningTokens != null) {
                Logger.d("DeepSeekProvider", "reasoning tokens: $reasoningTokens")
            }
        }

        val choices = json["choices"]?.jsonArray ?: return
        if (choices.isEmpty()) return

        // Track finish reason
        choices[0].jsonObject["finish_reason"]?.jsonPrimitive?.contentOrNull?.let {
            // An empty or JSON-null finish_reason leaves the previously recorded value in place.
            if (it.isNotEmpty()) finishReason.element = it
        }

        val delta = choices[0].jsonObject["delta"]?.jsonObject ?: return

        // ── Reasoning content ───────────────────────────────────────
        val reasoningContent = delta["reasoning_content"]?.jsonPrimitive?.contentOrNull
        if (!reasoningContent.isNullOrEmpty()) {
            // Reasoning is emitted before this event's content, which goes out only after
            // tool-call fragments are merged.
            flow.emit(ChatChunk("[Reasoning] $reasoningContent", done = false))
            emittedContent.element = true
        }

        // ── Content token ────────────────────────────────────────────
        val content = delta["content"]?.jsonPrimitive?.contentOrNull ?: ""

        // ── Tool call deltas ─────────────────────────────────────────
        val deltaToolCalls = delta["tool_calls"]?.jsonArray
        if (deltaToolCalls != null) {
            for (tcElem in deltaToolCalls) {
                val tc = tcElem.jsonObject
                // A fragment without an index is treated as belonging to index 0.
                val index = tc["index"]?.jsonPrimitive?.int ?: 0
                // The first fragment for an unseen index appends a new slot; for example, indices
                // 0 then 2 map to slots 0 and 1, and later fragments for index 2 reuse slot 1.
                val slotIdx = indexToSlot.getOrPut(index) {
                    accumulatedToolCalls.add(DeepSeekProvider.AccumulatedToolCall())
                    accumulatedToolCalls.size - 1
                }
                val slot = accumulatedToolCalls[slotIdx]
                // id, type and name overwrite the slot when present, so the last non-null value
                // wins.
                tc["id"]?.jsonPrimitive?.content?.let { slot.id = it }
                tc["type"]?.jsonPrimitive?.content?.let { slot.type = it }
                val func = tc["function"]?.jsonObject
                if (func != null) {
                    func["name"]?.jsonPrimitive?.content?.let { slot.functionName = it }
                    // Arguments arrive in pieces and are concatenated, e.g. "{\"a\"" then ":1}"
                    // builds "{\"a\":1}".
                    func["arguments"]?.jsonPrimitive?.content?.let { slot.argumentsBuffer.append(it) }
                }
            }
        }

        // ── Emit content chunk if any ────────────────────────────────
        if (content.isNotEmpty()) {
            flow.emit(ChatChunk(content, done = false))
            emittedContent.element = true
        }
    }
}
