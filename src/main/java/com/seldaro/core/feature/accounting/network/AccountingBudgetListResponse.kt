/*
 * Serializable reply wrapping status, message and event strings around a budget list, which is
 * empty when payload is absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingBudget
import kotlinx.serialization.Serializable

@Serializable
data class AccountingBudgetListResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<AccountingBudget> = emptyList()
)
