/*
 * Serializable payment outcome record with identifiers, status, amount, provider and error
 * details.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class PaymentResult(
    val paymentId: String = "",
    val orderId: String = "",
    val status: String = "",
    val amount: Long = 0,
    val currency: String = "",
    val provider: String = "",
    val error: String? = null,
    val ambiguous: Boolean = false
)
