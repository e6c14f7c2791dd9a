/*
 * Serializable refund request naming a transaction and amount; reason may be omitted and defaults
 * to empty.
 */
package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

@Serializable
data class ProcessRefundRequest(
    val transactionId: String,
    val amount: Long,
    val reason: String = "",
)
