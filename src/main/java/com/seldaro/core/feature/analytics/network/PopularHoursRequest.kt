/*
 * Serializable request carrying a single required businessId, which has no default value.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class PopularHoursRequest(
    val businessId: String
)
