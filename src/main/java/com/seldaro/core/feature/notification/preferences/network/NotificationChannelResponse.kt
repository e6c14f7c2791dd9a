/*
 * Serializable envelope holding a status, a message and an optional notification channel; any
 * missing key decodes to an empty string or a null payload.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationChannel
import kotlinx.serialization.Serializable

@Serializable
data class NotificationChannelResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationChannel? = null
)
