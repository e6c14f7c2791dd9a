package com.seldaro.ai.ai

import com.seldaro.ai.llama.LlamaToken
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [kotlinx.coroutines.flow.FlowCollector] that adapts [LlamaToken]s
 * into [ChatChunk] emissions, and appends the full text to a [StringBuilder]
 * for tool-call detection at the end of generation.
 */
internal class LegacyChatCollector(
    private val tools: List<ToolDefinition>,
    private val fullText: StringBuilder,
    private val collector: FlowCollector<ChatChunk>,
) : kotlinx.coroutines.flow.FlowCollector<LlamaToken> {
    override suspend fun emit(token: LlamaToken) {
        if (token.done) {
            // Parse only when tools were offered; the done token's own text is never appended, so
            // only earlier tokens are parsed.
            val toolCalls = if (tools.isNotEmpty()) parseToolCalls(fullText.toString()) else null
            // An empty parse result becomes null, so the final chunk never carries an empty call
            // list.
            val calls = toolCalls?.takeIf { it.isNotEmpty() }
            // Report "tool_calls" as the finish reason whenever calls
            // were surfaced, whatever the token itself says.
            val finish = if (!calls.isNullOrEmpty()) "tool_calls" else token.finishReason
            collector.emit(ChatChunk(content = "", toolCalls = calls, done = true, finishReason = finish))
            return
        }
        fullText.append(token.text)
        collector.emit(ChatChunk(content = token.text, done = false))
    }
}
