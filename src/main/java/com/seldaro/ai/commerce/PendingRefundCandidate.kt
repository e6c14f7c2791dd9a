/*
 * Pairs a return id with its order id, a status string and amountMinor.
 */
package com.seldaro.ai.commerce

data class PendingRefundCandidate(
    val returnId: String,
    val orderId: String,
    val status: String,
    val amountMinor: Long,
)
