package com.seldaro.core.feature.commission.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * A commission rule for a particular [businessId], optionally
 * scoped to a [categoryId].
 */
@Serializable
data class CommissionRule(
    val businessId: String = "",
    /** Commission type, "PERCENTAGE" by default. */
    val type: String = "PERCENTAGE",
    val rate: Double = 0.0,
    @Serializable(with = MoneySerializer::class)
    val minOrderValue: Money = Money.ZERO,
    val categoryId: String = "",
    /** Whether this rule is currently active. */
    val isActive: Boolean = true,
    /** Optional tiered commission structure. */
    val tiers: List<CommissionTier> = emptyList(),
) : BaseDataClass()
