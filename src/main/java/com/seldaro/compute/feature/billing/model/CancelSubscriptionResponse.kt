/*
 * Serializable cancellation reply with status and message, each empty when absent.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelSubscriptionResponse(
    val status: String = "",
    val message: String = "",
)
