/*
 * A serializable record for one realtime event, with optional routing identifiers, a text payload
 * and a creation time in epoch milliseconds.
 */
package com.seldaro.core.feature.realtime.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * The timestamp default is evaluated per instance, so each message built or decoded without one
 * takes the current clock time.
 */
@Serializable
data class SocketMessage(
    val event: String,
    val action: String? = null,
    val payload: String? = null,
    val deviceId: String? = null,
    val userId: String? = null,
    val businessId: String? = null,
    val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    val messageId: String? = null,
    val correlationId: String? = null
)
