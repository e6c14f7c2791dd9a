/*
 * Models a serialized reply whose payload holds BudgetItem entries beside status, message and
 * event strings.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.gathering.feature.budget.model.BudgetItem
import kotlinx.serialization.Serializable

/**
 * Defaults let any absent key decode as an empty string or empty list.
 */
@Serializable
data class BudgetItemListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<BudgetItem> = emptyList()
)
