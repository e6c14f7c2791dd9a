package com.seldaro.core.feature.notification.preferences.network

import kotlinx.serialization.Serializable

/**
 * Request model for deleting a notification channel.
 *
 * @property id The document ID of the notification channel to delete
 * @property businessId The business/tenant ID
 */
@Serializable
data class DeleteNotificationChannelRequest(
    val id: String,
    val businessId: String
)
