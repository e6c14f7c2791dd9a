package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.Serializable

/**
 * Request to create a new payment.
 */
@Serializable
data class CashFreeCreateRequest(
    /** Payment amount */
    val amount: Long,

    /** Currency code */
    val currency: String,

    /** Optional metadata to attach to the payment */
    val metadata: Map<String, String> = emptyMap(),

    /** Whether to use test mode */
    val isTestMode: Boolean = true,

    /** Split payment information, if applicable */
    val splits: SplitPayment? = null
)
