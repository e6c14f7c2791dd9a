/*
 * Serializable envelope returned by transaction reads; when a field is absent, status and message
 * default to empty strings and payload to null.
 */
package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveTransactionResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Transaction>? = null
)
