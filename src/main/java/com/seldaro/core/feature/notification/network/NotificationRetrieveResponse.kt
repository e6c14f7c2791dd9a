/*
 * Serializable response with a status, a message and a Notification list; every field has a
 * default, so missing keys decode as empty values.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

@Serializable
data class NotificationRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Notification> = listOf()
)
