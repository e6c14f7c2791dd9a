package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Response wrapper carrying a status, a message and an optional
 * [CommerceAgentPolicy] payload.
 */
@Serializable
internal data class PolicyEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: CommerceAgentPolicy? = null,
)
