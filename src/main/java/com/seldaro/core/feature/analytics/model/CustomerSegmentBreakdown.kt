/*
 * A serializable record of one segment's count, percentage and average revenue.
 */
package com.seldaro.core.feature.analytics.model

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input with absent keys; avgRevenue goes through
 * MoneySerializer.
 */
@Serializable
data class CustomerSegmentBreakdown(
    val segment:     String = "",
    val count:       Int    = 0,
    val percentage:  Double = 0.0,
    @Serializable(with = MoneySerializer::class) val avgRevenue: Money = Money.ZERO,
)
