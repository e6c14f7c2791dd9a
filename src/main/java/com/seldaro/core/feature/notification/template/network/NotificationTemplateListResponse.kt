/*
 * Decodes a template list reply envelope, and keys missing from the JSON fall back to empty
 * strings or a null payload.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTemplateListResponse(
    val status: String = "",
    val message: String = "",
    val payload: NotificationTemplateListPayload? = null,
)
