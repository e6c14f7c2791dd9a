/*
 * Holds one serializable analytics event with its string properties and identifying context.
 */
package com.seldaro.core.feature.analytics.tracking

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class TrackingEvent(
    val name: String = "",
    val props: Map<String, String> = emptyMap(),
    val timestamp: Long = 0L,
    val userId: String = "",
    val sessionId: String = "",
    val appId: String = "",
    val platform: String = "",
    val appVersion: String = ""
)
