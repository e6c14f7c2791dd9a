/*
 * Decoded plan-list reply; missing keys fall back to empty strings or an empty plan list.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class ListPlansResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BillingPlan> = emptyList(),
)
