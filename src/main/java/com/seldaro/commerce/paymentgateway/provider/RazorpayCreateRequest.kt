package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.Serializable

/**
 * Razorpay-specific request DTO.
 */
@Serializable
internal data class RazorpayCreateRequest(
    val amount: Long,
    val currency: String,
    val metadata: Map<String, String> = emptyMap(),
    val isTestMode: Boolean = true,
    val splits: SplitPayment? = null,
)
