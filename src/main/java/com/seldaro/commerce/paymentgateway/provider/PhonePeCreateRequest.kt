/*
 * Serializable payload for creating a payment, with amount, currency, string metadata and a
 * test-mode flag that defaults to true.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class PhonePeCreateRequest(
    val amount: Long,
    val currency: String,
    val metadata: Map<String, String> = emptyMap(),
    val isTestMode: Boolean = true,
)
