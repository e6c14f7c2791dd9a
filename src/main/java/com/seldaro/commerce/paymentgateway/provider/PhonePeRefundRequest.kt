/*
 * Serializable refund payload naming a payment, with an optional nullable amount and an
 * empty-by-default reason.
 */
package com.seldaro.commerce.paymentgateway.provider

import kotlinx.serialization.Serializable

@Serializable
data class PhonePeRefundRequest(
    val paymentId: String,
    val amount: Long? = null,
    val reason: String = "",
)
