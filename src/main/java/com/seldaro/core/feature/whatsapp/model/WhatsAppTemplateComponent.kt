/*
 * Serializable holder for one template component, carrying its text, an optional example and
 * buttons.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any of these fields.
 */
@Serializable
data class WhatsAppTemplateComponent(
    val type: String = "",
    val format: String = "",
    val text: String = "",
    val example: WhatsAppTemplateExample? = null,
    val buttons: List<WhatsAppTemplateButton> = emptyList(),
)
