/*
 * Holds a refund's outcome: RefundStatus, amount, currency and optional error.
 */
package com.seldaro.commerce.paymentgateway.refund

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class RefundResult(
    val refundId: String = "",
    val paymentId: String = "",
    val status: RefundStatus = RefundStatus.PENDING,
    val amount: Long = 0L,
    val currency: String = "",
    val error: String? = null,
    val ambiguous: Boolean = false
)
