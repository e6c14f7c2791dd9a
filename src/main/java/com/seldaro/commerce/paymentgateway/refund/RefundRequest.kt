/*
 * Carries a refund request as a serializable value; only paymentId has no default, and amount may
 * be null.
 */
package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

@Serializable
data class RefundRequest(
    val paymentId: String,
    val amount: Long? = null,
    val currency: String = "INR",
    val reason: String = "",
    val metadata: Map<String, String> = emptyMap()
)
