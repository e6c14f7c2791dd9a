package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

/**
 * Request to render a notification template.
 *
 * @property id The template id to render.
 * @property businessId Owning business.
 * @property variables Variable substitutions to apply to the template.
 */
@Serializable
data class RenderNotificationTemplateRequest(
    val id: String,
    val businessId: String,
    val variables: Map<String, String> = emptyMap()
)
