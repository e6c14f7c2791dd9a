/*
 * Decoded reply to a bulk template send; the defaults let a reply without status, message or
 * payload still decode.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import kotlinx.serialization.Serializable

@Serializable
data class SendBulkWhatsAppTemplateMessageResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<WhatsAppMessage> = emptyList()
)
