/*
 * Holds the serializable request body for creating a subscription plan: a business, a plan name
 * and a price, plus optional billing settings that fall back to defaults.
 */
package com.seldaro.core.feature.subscription.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.subscription.model.BillingInterval
import kotlinx.serialization.Serializable

/**
 * Only businessId, name and price must be supplied, and price is encoded through MoneySerializer.
 * A caller giving just those gets currency INR, MONTHLY billing, zero trial days, no features and
 * maxSubscribers 0.
 */
@Serializable
data class CreatePlanRequest(
    val businessId: String,
    val name: String,
    val description: String = "",
    @Serializable(with = MoneySerializer::class) val price: Money,
    val currencyCode: String = "INR",
    val billingInterval: BillingInterval = BillingInterval.MONTHLY,
    val trialDays: Int = 0,
    val features: List<String> = emptyList(),
    val maxSubscribers: Int = 0
)
