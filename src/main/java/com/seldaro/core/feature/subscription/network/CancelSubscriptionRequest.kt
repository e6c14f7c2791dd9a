/*
 * Serializable cancellation payload for a user's subscription; cancelAtPeriodEnd defaults to true.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class CancelSubscriptionRequest(
    val id: String,
    val userId: String,
    val cancelAtPeriodEnd: Boolean = true
)
