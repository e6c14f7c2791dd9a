/*
 * Serializable reply for a checkout session. Every field has an empty-string or zero default, so
 * keys missing from the input still decode.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutSessionResponse(
    val status: String = "",
    val message: String = "",
    val checkoutUrl: String = "",
    val seats: Long = 0,
    val quantity: Long = 0,
    val unitAmountMinorInr: Long = 0,
    val totalAmountMinorInr: Long = 0
)
