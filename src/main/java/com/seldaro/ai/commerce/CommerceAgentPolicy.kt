package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * The autonomous-action POLICY. Money-bearing fields are MINOR units.
 * Defaults leave the agent disabled with zero limits and no allowed actions.
 */
@Serializable
data class CommerceAgentPolicy(
    val enabled: Boolean = false,
    val dailySpendCapMinor: Long = 0L,
    val autoApproveUnderMinor: Long = 0L,
    val requiresApprovalAboveMinor: Long = 0L,
    val maxRefundMinor: Long = 0L,
    val maxPriceChangePct: Int = 0,
    val maxCouponDiscountMinor: Long = 0L,
    val allowedActions: Set<String> = emptySet(),
)
