/*
 * Holds one commission record linking an order's amount to the commission earned on it, with both
 * money fields encoded through MoneySerializer.
 */
package com.seldaro.core.feature.commission.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx deserialization accepts input missing any key; a new
 * earning starts with status "PENDING".
 */
@Serializable
data class CommissionEarning(
    val businessId: String = "",
    val affiliateId: String = "",
    val ruleId: String = "",
    val orderId: String = "",
    @Serializable(with = MoneySerializer::class) val orderAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val commissionAmount: Money = Money.ZERO,
    val status: String = "PENDING"
) : BaseDataClass()
