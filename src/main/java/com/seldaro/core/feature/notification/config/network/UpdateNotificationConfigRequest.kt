/*
 * Request body for updating a notification configuration; only id and businessId are required, and
 * every other field has a default.
 */
package com.seldaro.core.feature.notification.config.network

import com.seldaro.core.feature.notification.config.model.NotificationProvider
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes JSON that omits a field, that field takes its default here,
 * so provider becomes FCM and isEnabled becomes null.
 */
@Serializable
data class UpdateNotificationConfigRequest(
    val id: String,
    val businessId: String,
    val provider: NotificationProvider = NotificationProvider.FCM,
    val apiKey: String = "",
    val apiSecret: String = "",
    val senderId: String = "",
    val serverKey: String = "",
    val configuration: String = "",
    val isEnabled: Int? = null,
)
