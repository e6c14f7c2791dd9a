/*
 * Request body for creating a budget item tied to one gathering, serialized with
 * kotlinx.serialization, with both money amounts encoded through MoneySerializer.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property except gatheringId has a default, so callers may pass only the gathering, and
 * decoding fills any missing key with its default.
 */
@Serializable
data class CreateBudgetItemRequest(
    val gatheringId: String,
    val category: String = "OTHER",
    val vendorId: String = "",
    val vendorName: String = "",
    val description: String = "",
    @Serializable(with = MoneySerializer::class) val estimatedAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val actualAmount: Money = Money.ZERO,
    val notes: String = "",
    val dueDate: Long = 0L,
    val side: String = "",
)
