/*
 * Serializable refund payload whose amount, reason and metadata are optional, with defaults when
 * omitted.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class StripeRefundRequest(
    val paymentIntentId: String,
    val amount: Long? = null,
    val reason: String = "",
    val metadata: Map<String, String> = emptyMap()
)
