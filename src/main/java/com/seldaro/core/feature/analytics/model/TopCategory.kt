/*
 * Serializable category summary with revenue and product count; every field has a default, so
 * decoding accepts input with any key absent, leaving empty strings, Money.ZERO or 0.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class TopCategory(
    val id: String = "",
    val name: String = "",
    @Serializable(with = MoneySerializer::class)
    val revenue: Money = Money.ZERO,
    val productCount: Int = 0,
)
