package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Identifies the transaction to delete by its ID.
 */
@Serializable
data class DeleteTransactionRequest(
    val transactionId: String,
)
