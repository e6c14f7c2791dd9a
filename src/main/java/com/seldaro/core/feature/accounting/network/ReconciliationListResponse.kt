/*
 * Serializable envelope for a page of bank reconciliations plus paging metadata.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BankReconciliation
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to defaults: empty list, zero total, page 0, limit 50.
 */
@Serializable
data class ReconciliationListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<BankReconciliation> = emptyList(),
    val totalCount: Long = 0L,
    val page: Int = 0,
    val limit: Int = 50
)
