/*
 * Folds each streamed chunk into shared reference cells: text is appended and mirrored into the
 * loop's live stream text, and tool calls are taken only from a done chunk. Cancellation is
 * checked before each chunk is applied.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ToolCallData
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Folds the streamed chunks into the turn's accumulated content + first refusal signal. */
internal class ChunkCollector(
    private val accumulatedContent: Ref.ObjectRef<String>,
    private val loop: AgentLoop,
    private val turnRefusal: Ref.ObjectRef<ProviderRefusal?>,
    private val lastToolCalls: Ref.ObjectRef<List<ToolCallData>?>,
) : FlowCollector<ChatChunk> {
    override suspend fun emit(chunk: ChatChunk) {
        currentCoroutineContext().ensureActive()
        accumulatedContent.element += chunk.content
        loop._currentStreamText.value = accumulatedContent.element
        // Classifies the full accumulated text, not just this chunk, until a non-null refusal is
        // found; after that this collector no longer overwrites it.
        if (turnRefusal.element == null) {
            turnRefusal.element = ProviderRefusals.classify(chunk.finishReason, accumulatedContent.element)
        }
        if (chunk.done && chunk.toolCalls != null) lastToolCalls.element = chunk.toolCalls
    }
}
