package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Envelope around a returns listing.
 * The actual return list is nested under `payload.returns`.
 */
@Serializable
data class ReturnsEnvelope(
    val status:  String = "",
    val message: String = "",
    val payload: ReturnsListPayload = ReturnsListPayload(),
)
