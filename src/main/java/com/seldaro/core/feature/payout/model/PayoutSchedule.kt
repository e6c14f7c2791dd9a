/*
 * Holds one business's payout schedule: frequency, a minimum amount serialized through
 * MoneySerializer, and an active flag, with a companion factory for new schedules.
 */
package com.seldaro.core.feature.payout.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.payout.status.PayoutFrequency
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in absent fields, e.g. a missing minAmount becomes
 * Money.ZERO.
 */
@Serializable
data class PayoutSchedule(
    val businessId: String = "",
    val frequency: PayoutFrequency = PayoutFrequency.WEEKLY,
    @Serializable(with = MoneySerializer::class) val minAmount: Money = Money.ZERO,
    val isActive: Boolean = true) : BaseDataClass() {
  companion object {
    /**
     * The factory takes no isActive, so each schedule it builds starts active.
     */
    fun create(
        businessId: String,
        frequency: PayoutFrequency = PayoutFrequency.WEEKLY,
        minAmount: Money = Money.ZERO
    ): PayoutSchedule {
      return PayoutSchedule(businessId, frequency, minAmount)
    }
  }
}
