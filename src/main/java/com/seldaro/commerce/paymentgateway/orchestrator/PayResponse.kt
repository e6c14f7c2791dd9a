/*
 * Holds the outcome of a payment call: the provider's result, the gateway that produced it, and
 * whether failover occurred and from which gateway.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.provider.PaymentResult
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

@Serializable
data class PayResponse(
    val result: PaymentResult,
    val gatewayUsed: PaymentGateway,
    val failoverAttempted: Boolean = false,
    val failoverFrom: PaymentGateway? = null
)
