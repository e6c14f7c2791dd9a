package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

/**
 * Sends a single WhatsApp template message.
 *
 * Example JSON body:
 * ```json
 * {
 *   "businessId": "example-business-id",
 *   "to": "+10000000000",
 *   "templateName": "sample_template",
 *   "templateLanguage": "hi",
 *   "templateParams": ["First", "Second"]
 * }
 * ```
 */
@Serializable
data class SendWhatsAppTemplateMessageRequest(
    val businessId:       String,
    val to:               String,
    val templateName:     String,
    val templateLanguage: String       = "en",  // defaults to English
    val templateParams:   List<String> = emptyList(),
)
