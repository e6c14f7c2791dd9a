package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/** Envelope that wraps a list of [AgentActionRequest]s. */
@Serializable
internal data class ApprovalsEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentActionRequest> = emptyList(),
)
