/*
 * Module-internal serializable wrapper: status, message, and a payload defaulting to null.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

@Serializable internal data class SummaryEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: CommerceAgentSummary? = null,
)
