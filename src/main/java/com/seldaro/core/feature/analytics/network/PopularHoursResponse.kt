/*
 * Holds a decoded popular-hours reply; any field absent from the JSON falls back to an empty or
 * null default.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class PopularHoursResponse(
    val status: String = "",
    val message: String? = null,
    val payload: List<HourBucket> = emptyList()
)
