package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

// ── Canonical domain models ──────────────────────────────────────────────────

/**
 * Normalised payment state.
 */
@Serializable
data class Payment(
    val id:               String = "",
    val amount:           Long   = 0,
    val currency:         String = "",
    val status:           PaymentProviderStatus = PaymentProviderStatus.CREATED,
    val gatewayPaymentId: String = "",
    val metadata:         Map<String, String> = emptyMap(),
    val createdAt:        String = "",
)
