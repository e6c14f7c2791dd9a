/*
 * Holds one agent action request as a serializable value, and every field has a default so
 * decoding accepts missing keys.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
data class AgentActionRequest(
    val requestId: String = "",
    val action: String = "",
    val targetId: String? = null,
    val amountMinor: Long = 0L,
    val reason: String = "",
    val agentId: String = "",
    val createdAt: String = "",
)
