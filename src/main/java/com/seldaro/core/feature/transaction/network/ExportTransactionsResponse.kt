package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Response for exporting transactions.
 */
@Serializable
data class ExportTransactionsResponse(
    val status: String = "",
    val message: String = "",
    val payload: String? = null
)
