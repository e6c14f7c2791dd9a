package com.seldaro.ai.ai

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [kotlinx.coroutines.flow.FlowCollector] that wraps raw text tokens from the
 * registry-backed chat streaming into [ChatChunk] emissions.
 */
internal class RegistryChatCollector(
    private val fullText: StringBuilder,
    private val collector: FlowCollector<ChatChunk>,
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(text: String) {
        // Appended before emitting, so the buffer already holds this text when the downstream
        // collector sees it.
        fullText.append(text)
        collector.emit(ChatChunk(content = text, done = false))
    }
}
