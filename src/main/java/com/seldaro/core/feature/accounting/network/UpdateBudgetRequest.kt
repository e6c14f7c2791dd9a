/*
 * Serializable payload that names a budget and its business, with an optional new amount,
 * dimension map and status.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BudgetStatus
import kotlinx.serialization.Serializable

/**
 * Only id and businessId must be given; the other fields default to empty or null.
 */
@Serializable
data class UpdateBudgetRequest(
    val id: String,
    val businessId: String,
    val budgetedAmount: String = "",
    val dimensions: Map<String, String> = emptyMap(),
    val status: BudgetStatus? = null,
)
