/*
 * Carries a serializable request for payment gateway config; only businessId is required, while
 * storeId defaults to empty and gateway to null.
 */
package com.seldaro.core.feature.payment.config.network

import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

@Serializable
data class RetrievePaymentGatewayConfigRequest(
    val businessId: String,
    val storeId: String = "",
    val gateway: PaymentGateway? = null,
)
