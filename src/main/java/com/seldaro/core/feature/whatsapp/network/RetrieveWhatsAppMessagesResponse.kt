/*
 * Serializable response carrying a status, a message and a list of WhatsApp messages; absent keys
 * decode to empty defaults.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppMessage
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWhatsAppMessagesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<WhatsAppMessage> = emptyList(),
)
