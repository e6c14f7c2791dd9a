/*
 * Serializable body for the update call: only transactionId is required, and every other field
 * defaults to null when not set.
 */
package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTransactionRequest(
    val transactionId: String,
    val status: String? = null,
    val gatewayResponse: String? = null,
    val description: String? = null,
    val reference: String? = null
)
