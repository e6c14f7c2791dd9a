/*
 * Models the body of a request that creates a payout schedule.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.payout.status.PayoutFrequency
import kotlinx.serialization.Serializable

/**
 * Defaults make a bare instance weekly, active and zero-minimum, with an empty businessId;
 * minAmount is encoded through MoneySerializer.
 */
@Serializable
data class CreatePayoutScheduleRequest(
    val businessId: String = "",
    val frequency: PayoutFrequency = PayoutFrequency.WEEKLY,
    @Serializable(with = MoneySerializer::class)
    val minAmount: Money = Money.ZERO,
    val isActive: Boolean = true
)
