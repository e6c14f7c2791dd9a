/*
 * Serializable analytics reply; defaults let missing status, message or payload keys still decode.
 */
package com.seldaro.core.feature.analytics.network

import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsResponse(
    val status: Int = 0,
    val message: String = "",
    val payload: AnalyticsPayload? = null,
)
