package com.seldaro.core.feature.transaction.network

import kotlinx.serialization.Serializable

/**
 * Filters for a transaction export; every filter is optional.
 */
@Serializable
data class ExportTransactionsRequest(
    val walletId: String? = null,
    val userId: String? = null,
    val customerId: String? = null,
    val businessId: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val type: String? = null,
    val status: String? = null,
)
