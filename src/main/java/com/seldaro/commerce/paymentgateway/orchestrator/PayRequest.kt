/*
 * Holds one payment request as a serializable value: business and store, amount and currency,
 * metadata, optional split and gateway preference, and an idempotency key.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlinx.serialization.Serializable

/**
 * When decoding, only businessId and amount must be present; any other missing field takes its
 * default, such as currency "INR" or null splits.
 */
@Serializable
data class PayRequest(
    val businessId: String,
    val storeId: String = "",
    val amount: Long,
    val currency: String = "INR",
    val metadata: Map<String, String> = emptyMap(),
    val splits: SplitPayment? = null,
    val preferredGateway: PaymentGateway? = null,
    val idempotencyKey: String = ""
)
