/*
 * Serializable request body describing one budget line for an account within a fiscal period, with
 * the amount carried as text.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BudgetStatus
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing dimensions or status field takes its default: an empty map or DRAFT.
 */
@Serializable
data class CreateBudgetRequest(
    val businessId: String,
    val fiscalPeriodId: String,
    val accountId: String,
    val accountCode: String,
    val accountName: String,
    val budgetedAmount: String,
    val dimensions: Map<String, String> = emptyMap(),
    val status: BudgetStatus = BudgetStatus.DRAFT,
)
