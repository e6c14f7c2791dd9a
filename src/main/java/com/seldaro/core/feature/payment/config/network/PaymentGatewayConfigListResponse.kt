/*
 * Serializable response that wraps a list of payment gateway configs with a status and a message.
 */
package com.seldaro.core.feature.payment.config.network

import com.seldaro.core.feature.payment.config.model.PaymentGatewayConfig
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so absent JSON keys decode as empty strings or an empty list.
 */
@Serializable
data class PaymentGatewayConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<PaymentGatewayConfig> = emptyList()
)
