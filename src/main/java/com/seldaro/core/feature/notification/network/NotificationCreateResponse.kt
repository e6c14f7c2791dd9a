/*
 * Serializable reply holding a status, a message and an optional Notification payload.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

@Serializable
data class NotificationCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: Notification? = null
)
