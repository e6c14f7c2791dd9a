/*
 * Serializable pair of business and user IDs, each defaulting to empty when absent.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSubscriptionRequest(
    val businessId: String = "",
    val userId: String = "",
)
