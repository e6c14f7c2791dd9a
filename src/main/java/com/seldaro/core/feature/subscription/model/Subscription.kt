/*
 * Holds one subscription record as a serializable data class; dates and references are plain
 * strings that default to empty.
 */
package com.seldaro.core.feature.subscription.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a bare Subscription() gets a fresh uniqueId(), status ACTIVE and a
 * zero total encoded through MoneySerializer.
 */
@Serializable
data class Subscription(
    override var id: String = uniqueId(),
    val planId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val status: String = "ACTIVE",
    val currentPeriodStart: String = "",
    val currentPeriodEnd: String = "",
    val cancelAtPeriodEnd: Boolean = false,
    val cancelledAt: String = "",
    val trialEnd: String = "",
    val paymentMethodId: String = "",
    val nextBillingDate: String = "",
    @Serializable(with = MoneySerializer::class)
    val totalBilled: Money = Money.ZERO,
) : BaseDataClass()
