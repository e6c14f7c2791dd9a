/*
 * Serializable response for sending a template message; every field has a default, so missing keys
 * decode as empty strings or a null payload.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import kotlinx.serialization.Serializable

@Serializable
data class SendWhatsAppTemplateMessageResponse(
    val status: String = "",
    val message: String = "",
    val payload: WhatsAppMessage? = null
)
