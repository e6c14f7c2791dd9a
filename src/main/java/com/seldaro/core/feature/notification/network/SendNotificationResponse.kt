/*
 * Serializable reply to a notification send: status, message and an optional Notification.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

/**
 * The defaults let any key be absent when decoding.
 */
@Serializable
data class SendNotificationResponse(
    val status: String = "",
    val message: String = "",
    val payload: Notification? = null
)
