/*
 * Serializable checkout request with plan id, success and cancel URLs, defaulting empty.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCheckoutSessionRequest(
    val planId: String = "",
    val successUrl: String = "",
    val cancelUrl: String = "",
)
