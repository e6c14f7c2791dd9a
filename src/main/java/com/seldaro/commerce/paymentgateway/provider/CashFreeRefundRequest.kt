/*
 * Serializable refund request for one payment, where only paymentId is required and the other
 * fields have defaults.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class CashFreeRefundRequest(
    val paymentId: String,
    val amount: Long? = null,
    val reason: String = "",
    val metadata: Map<String, String> = emptyMap()
)
