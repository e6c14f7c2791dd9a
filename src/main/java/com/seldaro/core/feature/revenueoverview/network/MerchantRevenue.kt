package com.seldaro.core.feature.revenueoverview.network

import kotlinx.serialization.Serializable

// ── Network models ──────────────────────────────────────────────────────────

@Serializable
data class MerchantRevenue(
    val businessId: String = "",
    val businessName: String = "",
    val revenuePaise: Long = 0L
)
