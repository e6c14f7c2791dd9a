/*
 * Serializable request for changing a payout schedule's frequency, minimum amount and active flag,
 * with minAmount encoded through MoneySerializer; every field except id is nullable and defaults
 * to null.
 */
package com.seldaro.core.feature.payout.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.payout.status.PayoutFrequency
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePayoutScheduleRequest(
    val id: String = "",
    val frequency: PayoutFrequency? = null,
    @Serializable(with = MoneySerializer::class)
    val minAmount: Money? = null,
    val isActive: Boolean? = null
)
