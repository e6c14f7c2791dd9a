package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Response to a delete request; missing fields decode as empty.
 */
@Serializable
data class DeleteTransactionResponse(
    val status: String = "",
    val message: String = "",
)
