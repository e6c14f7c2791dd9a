/*
 * Serializable analytics reply with a numeric status and a message; the payload is null when the
 * JSON omits it.
 */
package com.seldaro.business.feature.analytics.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsResponse(
    @SerialName("status") val status: Int,
    @SerialName("message") val message: String,
    @SerialName("payload") val payload: AnalyticsPayload? = null,
)
