package com.seldaro.ai.llama

/**
 * One streamed token (or the terminal marker) from the local engine.
 * [finishReason] is set on the final token, null otherwise.
 */
data class LlamaToken(
    val text: String,
    val done: Boolean = false,
    val finishReason: String? = null,
)
