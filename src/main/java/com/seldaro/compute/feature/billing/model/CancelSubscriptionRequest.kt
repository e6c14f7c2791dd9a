/*
 * Serializable body carrying one subscription id, decoded as empty when absent.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelSubscriptionRequest(
    val subscriptionId: String = "",
)
