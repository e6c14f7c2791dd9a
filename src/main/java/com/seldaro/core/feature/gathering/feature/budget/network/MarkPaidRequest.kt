/*
 * Request body pairing an id with the amount paid, serialized by kotlinx.serialization.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * paidAmount is encoded through MoneySerializer instead of a default serializer.
 */
@Serializable
data class MarkPaidRequest(
    val id: String,
    @Serializable(with = MoneySerializer::class) val paidAmount: Money
)
