package com.seldaro.commerce.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Request body for the dashboard analytics calls. Only [businessId] is
 * required; the other fields fall back to their defaults.
 */
@Serializable
data class DashboardAnalyticsRequest(
    val businessId: String,
    val period: String = "THIS_MONTH",
    val startDate: Long? = null,
    val endDate: Long? = null,
    val storeId: String = "",
)
