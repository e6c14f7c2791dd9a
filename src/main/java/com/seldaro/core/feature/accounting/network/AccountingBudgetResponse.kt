/*
 * Serializable reply holding status, message and event strings with a single budget, which is null
 * when payload is absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingBudget
import kotlinx.serialization.Serializable

@Serializable
data class AccountingBudgetResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: AccountingBudget? = null
)
