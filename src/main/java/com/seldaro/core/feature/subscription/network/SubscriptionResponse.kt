/*
 * Pairs a status and message with an optional SubscriptionPayload, and any JSON key left out
 * decodes to its default here.
 */
package com.seldaro.core.feature.subscription.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponse(
    val status: String = "",
    val message: String = "",
    val payload: SubscriptionPayload? = null
)
