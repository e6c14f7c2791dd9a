/*
 * One streamed piece of a chat reply; all fields default, so ChatChunk() is empty and unfinished.
 */
package com.seldaro.ai.ai

data class ChatChunk(
    val content: String = "",
    val toolCalls: List<ToolCallData>? = null,
    val done: Boolean = false,
    val finishReason: String? = null,
    val media: List<GeneratedMedia> = emptyList()
)
