/*
 * Serializable request holding a business id and optional start and end bounds, both null unless
 * given.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAnalyticsRequest(
    val businessId: String,
    val startDate : Long? = null,
    val endDate : Long? = null,
)
