/*
 * Serializable analytics request holding a business id plus optional start and end dates, both
 * null unless given.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAnalyticsRequest(
    val businessId: String,
    val startDate: Long? = null,
    val endDate: Long? = null
)
