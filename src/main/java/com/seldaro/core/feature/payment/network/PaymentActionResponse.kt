package com.seldaro.core.feature.payment.network

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.serialization.Serializable

/**
 * Common response for payment actions.
 */
@Serializable
data class PaymentActionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Payment? = null
)
