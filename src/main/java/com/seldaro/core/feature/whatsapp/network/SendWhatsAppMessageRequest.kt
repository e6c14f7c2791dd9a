/*
 * Serializable body for sending one message: businessId, to and content are required, media fields
 * default to empty, and messageType defaults to TEXT.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class SendWhatsAppMessageRequest(
    val businessId: String,
    val to: String,
    val content: String,
    val mediaUrl: String = "",
    val mediaMimeType: String = "",
    val messageType: String = "TEXT"
)
