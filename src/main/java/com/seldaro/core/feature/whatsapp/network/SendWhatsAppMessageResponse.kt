/*
 * Serializable result of a WhatsApp message send, holding status text and an optional
 * WhatsAppMessage payload.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the JSON decode to empty strings or a null
 * payload.
 */
@Serializable
data class SendWhatsAppMessageResponse(
    val status:  String          = "",
    val message: String          = "",
    val payload: WhatsAppMessage? = null,
)
