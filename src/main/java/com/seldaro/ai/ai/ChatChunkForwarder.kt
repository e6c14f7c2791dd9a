package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

/** Pass-through [FlowCollector] that re-emits every chunk into the host flow. */
internal class ChatChunkForwarder<T>(
    private val downstream: FlowCollector<ChatChunk>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be ChatChunk at runtime, or this cast throws.
        downstream.emit(value as ChatChunk)
    }
}
