package com.seldaro.core.feature.realtime.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Represents a connected device session.
 */
@Serializable
data class DeviceSession(
    val deviceId: String,
    val userId: String? = null,
    val businessId: String? = null,
    val sessionId: String,
    val platform: String? = null,
    val appType: String? = null,
    val connectedAt: Long = Clock.System.now().toEpochMilliseconds(),
    val lastActivity: Long = Clock.System.now().toEpochMilliseconds(),
    val metadata: Map<String, String> = emptyMap()
)
