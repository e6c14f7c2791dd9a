/*
 * Holds the business, store, optional date range and category filters for an inventory analytics
 * request.
 */
package com.seldaro.commerce.feature.analytics.network

import kotlinx.serialization.Serializable

/**
 * Only businessId has no default.
 */
@Serializable
data class InventoryAnalyticsRequest(
    val businessId: String,
    val storeId: String = "",
    val startDate: Long? = null,
    val endDate: Long? = null,
    val categoryId: String? = null,
)
