/*
 * Serializable wrapper pairing a status and message with a single notification config.
 */
package com.seldaro.core.feature.notification.config.network

import com.seldaro.core.feature.notification.config.model.NotificationConfig
import kotlinx.serialization.Serializable

/**
 * All fields are optional when decoding; a missing payload stays null.
 */
@Serializable
data class NotificationConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationConfig? = null
)
