/*
 * Holds a status, message and nullable entitlement summary, each defaulting when absent from
 * serialized input.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

@Serializable
data class EntitlementSummaryEnvelope(
    val status: String = "",
    val message: String = "",
    val payload: EntitlementSummary? = null
)
