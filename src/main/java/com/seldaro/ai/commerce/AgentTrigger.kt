/*
 * Serializable record linking an event to an agent id, disabled by default.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class AgentTrigger(
    val id: String = "",
    val event: String = "",
    val agentId: String = "",
    val enabled: Boolean = false,
    val description: String? = null
)
