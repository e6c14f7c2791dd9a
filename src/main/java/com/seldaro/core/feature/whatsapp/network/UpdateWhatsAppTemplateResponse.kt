/*
 * Decoded reply to a WhatsApp template update; every field has a default, so replies missing any
 * field still deserialize, with payload null.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate
import kotlinx.serialization.Serializable

@Serializable
data class UpdateWhatsAppTemplateResponse(
    val status: String = "",
    val message: String = "",
    val payload: WhatsAppTemplate? = null
)
