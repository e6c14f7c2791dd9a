/*
 * Serializable reply carrying a status, a message and an optional subscription payload.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveSubscriptionResponse(
    val status: String = "",
    val message: String = "",
    val payload: BillingSubscription? = null
)
