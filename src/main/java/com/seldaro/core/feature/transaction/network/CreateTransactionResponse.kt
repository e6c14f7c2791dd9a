package com.seldaro.core.feature.transaction.network

import com.seldaro.core.feature.transaction.model.Transaction
import kotlinx.serialization.Serializable

/**
 * Response to a create request; missing fields decode as empty, payload null.
 */
@Serializable
data class CreateTransactionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Transaction? = null,
)
