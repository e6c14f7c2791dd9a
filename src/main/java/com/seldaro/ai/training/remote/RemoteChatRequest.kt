package com.seldaro.ai.training.remote

import com.seldaro.ai.training.PromptMessage

/**
 * Per-request chat shape.
 */
data class RemoteChatRequest(
    val model: String,
    val messages: List<PromptMessage>,
    val maxTokens: Int? = null,
    val temperature: Double? = null,
    val stop: List<String>? = null,
)
