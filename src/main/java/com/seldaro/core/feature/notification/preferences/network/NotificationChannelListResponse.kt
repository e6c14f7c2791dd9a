package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import kotlinx.serialization.Serializable

/**
 * Response model for getting list of notification channels.
 *
 * @property status Response status
 * @property message Response message
 * @property payload List of NotificationChannel objects
 */
@Serializable
data class NotificationChannelListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<NotificationChannel> = emptyList()
)
