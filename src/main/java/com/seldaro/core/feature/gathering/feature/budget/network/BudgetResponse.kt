/*
 * Holds a server reply carrying a budget; defaults let missing keys decode, with payload then
 * null.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.gathering.feature.budget.model.Budget
import kotlinx.serialization.Serializable

@Serializable
data class BudgetResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Budget? = null,
)
