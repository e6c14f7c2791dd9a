package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** Triggers response wrapped as `{ status, message, payload: [...] }`. */
@Serializable
data class TriggersEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentTrigger> = emptyList(),
)
