/*
 * Serializable request body carrying the subscription id and user id for resuming.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class ResumeSubscriptionRequest(
    val id: String,
    val userId: String
)
