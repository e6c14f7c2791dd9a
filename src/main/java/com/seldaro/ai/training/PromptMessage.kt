package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * Chat turn made of a `role` and its `content`.
 */
@Serializable
data class PromptMessage(
    val role: String,
    val content: String,
)
