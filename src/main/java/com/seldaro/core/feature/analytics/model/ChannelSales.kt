/*
 * Holds one channel's revenue, order count and percentage; every field has a default, so decoding
 * tolerates absent keys.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class ChannelSales(
    val channel: String = "",
    @Serializable(with = MoneySerializer::class) val revenue: Money = Money.ZERO,
    val orderCount: Int = 0,
    val percentage: Double = 0.0,
)
