/*
 * Carries one realtime socket reply as a serializable value, with defaults for optional fields.
 */
package com.seldaro.core.feature.realtime.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Timestamp falls back to the construction time, in epoch milliseconds, whenever no value is
 * supplied.
 */
@Serializable
data class SocketResponse(
    val event: String,
    val status: String = "",
    val message: String = "",
    val payload: String? = null,
    val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    val correlationId: String? = null,
)
