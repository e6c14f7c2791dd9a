/*
 * A serializable notification record whose text fields default to empty strings.
 */
package com.seldaro.core.feature.notification.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * uniqueId is read from the clock at each construction, in epoch seconds, so payloads built within
 * one second share it.
 */
@Serializable
data class NotificationPayload(
    val uniqueId: Long = Clock.System.now().epochSeconds,
    val id: String = "",
    val featureObjectId: String = "",
    val fromUserId: String = "",
    val toUserId: String = "",
    val fromBusinessId: String = "",
    val toBusinessId: String = "",
    val name: String = "",
)
