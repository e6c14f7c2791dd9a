package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Suggested event and the agent it maps to.
 */
@Serializable
data class SuggestedTrigger(
    val event:   String = "",
    val agentId: String = "",
)
