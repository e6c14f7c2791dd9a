/*
 * Serializable request that requires a business id plus from and to dates, while the other ids
 * default to empty strings and groupByMonth to false.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfitAndLossRequest(
    val businessId: String,
    val fromDate: String,
    val toDate: String,
    val fiscalPeriodId: String = "",
    val budgetVersionId: String = "",
    val comparativePeriodId: String = "",
    val groupByMonth: Boolean = false,
)
