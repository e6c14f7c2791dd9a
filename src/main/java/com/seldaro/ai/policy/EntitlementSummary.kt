package com.seldaro.ai.policy

import kotlinx.serialization.Serializable

/**
 * Plan entitlements and usage: seats, token allowances, features and plan name.
 */
@Serializable
data class EntitlementSummary(
    val seatLimit: Int = 0,
    val currentSeats: Int = 0,
    val aiMonthlyTokens: Long = 0,
    val perUserDailyTokens: Long = 0,
    val tokensUsedThisMonth: Long = 0,
    val features: List<String> = emptyList(),
    val planName: String = "",
) {
    /**
     * Current seats, usage, the daily allowance and features don't count, so a summary with only
     * those set still has no data.
     */
    val hasData: Boolean get() = seatLimit > 0 || aiMonthlyTokens > 0 || planName.isNotBlank()
}
