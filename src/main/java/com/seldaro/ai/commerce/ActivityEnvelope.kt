/*
 * Serializable page of agent action records with status, message and an optional next-page cursor.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable
internal data class ActivityEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: List<AgentActionRecord> = emptyList(),
    val nextCursor: String? = null,
)
