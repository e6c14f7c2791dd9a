package com.seldaro.ai.agent

import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ToolCallData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that drains the streaming chunk flow, accumulating text, the refusal
 * classification and the final tool-calls list. Checks coroutine cancellation on
 * each emit.
 */
private class ExecuteLoopCollector(
    private val accumulated: Ref.ObjectRef<String>,
    private val refused: Ref.ObjectRef<ProviderRefusal?>,
    private val toolCalls: Ref.ObjectRef<List<ToolCallData>?>
) : FlowCollector<ChatChunk> {
    override suspend fun emit(value: ChatChunk) {
        // Honor cooperative cancellation between chunks.
        currentCoroutineContext().ensureActive()
        val delta = value.content
        // Appending before classifying lets the refusal check see all text up to and including
        // this chunk.
        accumulated.element += delta
        // The first non-null classification wins; later chunks don't overwrite it.
        if (refused.element == null) {
            refused.element = ProviderRefusals.classify(value.finishReason, accumulated.element)
        }
        // Tool calls come only from the done chunk, and a done chunk without them leaves any
        // earlier list in place.
        if (value.done && value.toolCalls != null) {
            toolCalls.element = value.toolCalls
        }
    }
}
