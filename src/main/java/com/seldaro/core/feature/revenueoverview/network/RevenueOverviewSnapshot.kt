package com.seldaro.core.feature.revenueoverview.network

import kotlinx.serialization.Serializable

/**
 * Platform revenue overview; amounts are in paise. The no-argument instance is the all-zero
 * snapshot returned when a request fails.
 */
@Serializable
data class RevenueOverviewSnapshot(
    val totalRevenuePaise: Long = 0L,
    val totalPayoutsPaise: Long = 0L,
    val pendingPayoutsPaise: Long = 0L,
    val activeMerchants: Int = 0,
    val topMerchants: List<MerchantRevenue> = emptyList(),
    val recentPayouts: List<RecentPayout> = emptyList(),
)
