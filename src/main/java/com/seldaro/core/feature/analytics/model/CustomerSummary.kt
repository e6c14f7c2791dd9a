/*
 * Holds one customer's aggregated spending and order figures as a serializable data class,
 * encoding the three Money amounts through MoneySerializer.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys, and churnRisk then
 * falls back to "LOW".
 */
@Serializable
data class CustomerSummary(
    val customerId: String = "",
    val name: String = "",
    val email: String = "",
    @Serializable(with = MoneySerializer::class) val totalSpent: Money = Money.ZERO,
    val orderCount: Int = 0,
    @Serializable(with = MoneySerializer::class) val avgOrderValue: Money = Money.ZERO,
    val lastOrderDate: String = "",
    @Serializable(with = MoneySerializer::class) val lifetimeValue: Money = Money.ZERO,
    val churnRisk: String = "LOW",
)
