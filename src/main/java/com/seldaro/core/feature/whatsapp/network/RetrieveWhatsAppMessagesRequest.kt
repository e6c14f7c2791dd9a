/*
 * Describes a serializable query for one business's WhatsApp messages.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

/**
 * Only businessId lacks a default; page defaults to 0 and limit to 50.
 */
@Serializable
data class RetrieveWhatsAppMessagesRequest(
    val businessId: String,
    val to: String = "",
    val conversationId: String = "",
    val status: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
