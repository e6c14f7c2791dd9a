package com.seldaro.core.feature.notification.template.network

import kotlinx.serialization.Serializable

/**
 * Rendered notification template.
 *
 * @property title Notification title.
 * @property body Notification body.
 * @property htmlBody HTML version of the body.
 * @property subject Subject line.
 */
@Serializable
data class RenderedTemplate(
    val title: String = "",
    val body: String = "",
    val htmlBody: String = "",
    val subject: String = ""
)
