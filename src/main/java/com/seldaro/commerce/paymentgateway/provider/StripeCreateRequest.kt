/*
 * Holds what is needed to create a payment: amount, currency, metadata, a test-mode flag and an
 * optional split.
 */
package com.seldaro.commerce.paymentgateway.provider

import com.seldaro.commerce.paymentgateway.split.SplitPayment
import kotlinx.serialization.Serializable

/**
 * Fields left out default to test mode, empty metadata and no split.
 */
@Serializable
data class StripeCreateRequest(
    val amount: Long,
    val currency: String,
    val metadata: Map<String, String> = emptyMap(),
    val isTestMode: Boolean = true,
    val splits: SplitPayment? = null,
)
