/*
 * Holds a server reply carrying one budget item; defaults let missing keys decode, leaving payload
 * null.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.gathering.feature.budget.model.BudgetItem
import kotlinx.serialization.Serializable

@Serializable
data class BudgetItemResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: BudgetItem? = null,
)
