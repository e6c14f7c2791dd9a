/*
 * Serializable request body for creating a business's notification configuration, where only
 * businessId must be supplied.
 */
package com.seldaro.core.feature.notification.config.network

import com.seldaro.core.feature.notification.config.model.NotificationProvider
import kotlinx.serialization.Serializable

/**
 * Omitted fields take defaults: provider falls back to FCM, and isEnabled to 1, an Int flag rather
 * than a Boolean.
 */
@Serializable
data class CreateNotificationConfigRequest(
    val businessId: String,
    val provider: NotificationProvider = NotificationProvider.FCM,
    val apiKey: String = "",
    val apiSecret: String = "",
    val senderId: String = "",
    val serverKey: String = "",
    val configuration: String = "",
    val isEnabled: Int = 1
)
