package com.seldaro.commerce.feature.analytics.network

import kotlinx.serialization.Serializable

/** Body of the revenue, orders and customers aggregations: a business and the period to group by. */
@Serializable
data class AnalyticsAggregationRequest(
    val businessId: String,
    val period: String
)
