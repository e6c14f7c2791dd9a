/*
 * Serializable wrapper pairing a status and message with a list of notification configs.
 */
package com.seldaro.core.feature.notification.config.network

import com.seldaro.core.feature.notification.config.model.NotificationConfig
import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding; a missing payload becomes an empty list.
 */
@Serializable
data class NotificationConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<NotificationConfig> = emptyList()
)
