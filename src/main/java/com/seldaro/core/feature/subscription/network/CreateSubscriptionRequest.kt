/*
 * Serializable body of four string identifiers; only paymentMethodId has a default, so callers may
 * leave it out.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateSubscriptionRequest(
    val planId: String,
    val userId: String,
    val businessId: String,
    val paymentMethodId: String = "",
)
