/*
 * Request body that sets a gathering's total budget.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * An omitted currency defaults to INR, and default Json settings leave that value out when
 * encoding.
 */
@Serializable
data class SetBudgetRequest(
    val gatheringId: String,
    @Serializable(with = MoneySerializer::class) val totalBudget: Money,
    val currency: String = "INR",
)
