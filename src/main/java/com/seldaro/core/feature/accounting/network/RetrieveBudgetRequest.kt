/*
 * Serializable payload of a business ID plus optional fiscal period, budget status and version.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.BudgetStatus
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBudgetRequest(
    val businessId: String,
    val fiscalPeriodId: String = "",
    val status: BudgetStatus? = null,
    val version: Int = 0
)
