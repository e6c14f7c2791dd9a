/*
 * Holds one wallet transaction as serializable network data, with amount, balance before and
 * after, and timestamps kept as strings.
 */
package com.seldaro.core.feature.wallet.network

import kotlinx.serialization.Serializable

/**
 * Only status has a default, so decoding by default accepts input without it.
 */
@Serializable
data class TransactionData(
    val transactionId: String,
    val walletId: String,
    val amount: Long,
    val type: String,
    val category: String,
    val description: String,
    val reference: String?,
    val status: String = "",
    val balanceBefore: Long,
    val balanceAfter: Long,
    val metadata: Map<String, String>?,
    val relatedTransactionId: String?,
    val createdAt: String,
    val updatedAt: String
)
