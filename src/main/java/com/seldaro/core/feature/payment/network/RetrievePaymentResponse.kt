package com.seldaro.core.feature.payment.network

import com.seldaro.core.feature.payment.model.Payment
import kotlinx.serialization.Serializable

/**
 * Response payload for retrieved payments.
 */
@Serializable
data class RetrievePaymentResponse(
    val payload: List<Payment>? = null
)
