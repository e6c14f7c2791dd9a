/*
 * Serializable body for a notification send request.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.NotificationPayload
import kotlinx.serialization.Serializable

/**
 * Only title and message are required; the other fields default to empty strings, notificationType
 * to GENERAL and payload to null.
 */
@Serializable
data class SendNotificationRequest(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val title: String,
    val message: String,
    val notificationType: String = "GENERAL",
    val image: String = "",
    val payload: NotificationPayload? = null
)
