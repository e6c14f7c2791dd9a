package com.seldaro.core.feature.subscription.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.money.Money
import kotlinx.serialization.Serializable

/**
 * One regional price for a [Plan]. Amount is integer [Money] minor units.
 */
@Serializable
data class PlanPrice(
    override var id: String = uniqueId(),
    val planId: String = "",
    val market: String = "",
    val currencyCode: String = "USD",
    val amountMinor: Long = 0,
    val taxInclusive: Boolean = false,
    val taxRegimeCode: String = "",
    val interval: BillingInterval = BillingInterval.MONTHLY,
    val intervalCount: Int = 1,
    val trialDays: Int = 0,
    val gateway: String = "",
    val externalPriceId: String = "",
    val isActive: Boolean = true,
) : BaseDataClass() {

    /** Amount as a [Money] instance for formatting and arithmetic. */
    fun money(): Money = Money.fromSmallestUnit(amountMinor)
}
