/*
 * Serializable result of creating a checkout session; each field defaults to an empty string when
 * its key is missing from decoded input.
 */
package com.seldaro.compute.feature.billing.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCheckoutSessionResponse(
    val status: String = "",
    val message: String = "",
    val checkoutUrl: String = "",
    val sessionId: String = "",
)
