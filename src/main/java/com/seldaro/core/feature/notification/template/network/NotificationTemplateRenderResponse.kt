/*
 * Same envelope for a render reply, where the payload is the rendered template and is null when
 * absent.
 */
package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTemplateRenderResponse(
    val status: String = "",
    val message: String = "",
    val payload: RenderedTemplate? = null,
)
