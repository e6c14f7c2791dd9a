/*
 * Holds a serializable payment gateway config reply; any field missing from the input becomes an
 * empty string or a null payload.
 */
package com.seldaro.core.feature.payment.config.network

import com.seldaro.core.feature.payment.config.model.PaymentGatewayConfig
import kotlinx.serialization.Serializable

@Serializable
data class PaymentGatewayConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: PaymentGatewayConfig? = null,
)
