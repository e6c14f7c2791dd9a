/*
 * Holds a list of return summaries and an integer total; both default to empty or zero when
 * missing from the input.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * This is required because the serializable ReturnsEnvelope has this type as its payload.
 */
@Serializable
data class ReturnsListPayload(
    val returns: List<AiReturnSummary> = emptyList(),
    val total:   Int                   = 0,
)
