/*
 * Serializable request body pairing one notification id with a user id.
 */
package com.seldaro.core.feature.notification.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkNotificationReadRequest(
    val notificationId: String,
    val userId: String
)
