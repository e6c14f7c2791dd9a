/*
 * Serializable envelope holding a status, a message and optional notification preferences; any
 * missing key decodes to an empty string or a null payload.
 */
package com.seldaro.core.feature.notification.preferences.network

import com.seldaro.core.feature.notification.preferences.model.NotificationPreferences
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferencesResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationPreferences? = null
)
