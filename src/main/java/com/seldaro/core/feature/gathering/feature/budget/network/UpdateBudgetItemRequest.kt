/*
 * Defines the serializable request body for updating one budget item, with Money fields encoded
 * through MoneySerializer.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other property defaults to null, so a caller can build a request that
 * sets just the fields it supplies.
 */
@Serializable
data class UpdateBudgetItemRequest(
    val id: String,
    val category: String? = null,
    val vendorId: String? = null,
    val vendorName: String? = null,
    val description: String? = null,
    @Serializable(with = MoneySerializer::class) val estimatedAmount: Money? = null,
    @Serializable(with = MoneySerializer::class) val actualAmount: Money? = null,
    @Serializable(with = MoneySerializer::class) val paidAmount: Money? = null,
    val paid: Boolean? = null,
    val notes: String? = null,
    val dueDate: Long? = null,
    val side: String? = null
)
