/*
 * Serializable request body that names a business and a source and a target period for copying a
 * budget, with optional growth rate and name.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class CopyBudgetRequest(
    val businessId: String,
    val fromPeriodId: String,
    val toPeriodId: String,
    val growthRate: Double = 0.0,
    val name: String = "",
)
