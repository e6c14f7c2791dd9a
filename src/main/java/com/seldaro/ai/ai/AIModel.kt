/*
 * Describes one model a provider offers; tool support defaults to off, other details optional.
 */
package com.seldaro.ai.ai

data class AIModel(
    val id: String,
    val name: String,
    val provider: String,
    val contextWindow: Int? = null,
    val displayName: String? = null,
    val supportsTools: Boolean = false,
    val capabilities: ModelCapabilities? = null
)
