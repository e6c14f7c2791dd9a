/*
 * Models a serialized reply that wraps an optional notification template with a status and a
 * message.
 */
package com.seldaro.core.feature.notification.template.network

import com.seldaro.core.feature.notification.template.model.NotificationTemplate
import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode, leaving payload null.
 */
@Serializable
data class NotificationTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationTemplate? = null
)
