/*
 * Serializable request naming a required business and optional reconciliation filters, with paging
 * that defaults to page 0 and 50 items.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ReconciliationStatus
import kotlinx.serialization.Serializable

/**
 * Every field except businessId has a default, so callers set only the filters they need.
 */
@Serializable
data class RetrieveReconciliationRequest(
    val businessId: String,
    val bankAccountId: String = "",
    val status: ReconciliationStatus? = null,
    val dateFrom: String = "",
    val dateTo: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
