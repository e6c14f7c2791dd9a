package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

/**
 * Razorpay-specific refund request.
 */
@Serializable
data class RazorpayRefundRequest(
    val paymentId: String,
    val amount:    Long? = null,
    val reason:    String = "",
    val metadata:  Map<String, String> = emptyMap(),
)
