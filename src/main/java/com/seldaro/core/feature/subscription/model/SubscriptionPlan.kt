package com.seldaro.core.feature.subscription.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A subscription plan defines what a customer pays and what they get.
 */
@Serializable
data class SubscriptionPlan(
    override var id: String = uniqueId(),
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    @Serializable(with = MoneySerializer::class) val price: Money = Money.ZERO,
    val currencyCode: String = "INR",
    val billingInterval: BillingInterval = BillingInterval.MONTHLY,
    val billingIntervalCount: Int = 1, // e.g., every 2 months
    val trialDays: Int = 0,
    val features: List<String> = emptyList(),
    val isActive: Boolean = true,
    val maxSubscribers: Int = 0,
    val usageType: String = "LICENSED",
    val meteredUnit: String = "",
    @Serializable(with = MoneySerializer::class) val meteredRate: Money = Money.ZERO
) : BaseDataClass()
