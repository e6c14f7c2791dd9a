/*
 * Serializable product summary with revenue and quantity, where revenue is encoded through
 * MoneySerializer; defaults on all fields let decoding fill any absent key.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class TopProduct(
    val id: String = "",
    val name: String = "",
    @Serializable(with = MoneySerializer::class)
    val revenue: Money = Money.ZERO,
    val quantity: Int = 0,
)
