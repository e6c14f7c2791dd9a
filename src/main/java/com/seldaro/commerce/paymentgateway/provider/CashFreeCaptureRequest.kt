package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

/**
 * Request to capture a pre-authorized payment.
 */
@Serializable
data class CashFreeCaptureRequest(
    /** ID of the payment to capture */
    val paymentId: String,

    /** Amount to capture */
    val amount: Long
)
