/*
 * Holds a total amount, its currency, its splits and a commission percent, default 10.0.
 */
package com.seldaro.commerce.paymentgateway.split

import kotlinx.serialization.Serializable

/**
 * For serialization to compile, PaymentSplit must be serializable as well.
 */
@Serializable
data class SplitPayment(
    val totalAmount: Long,
    val currency: String,
    val splits: List<PaymentSplit>,
    val platformCommissionPercent: Double = 10.0,
)
