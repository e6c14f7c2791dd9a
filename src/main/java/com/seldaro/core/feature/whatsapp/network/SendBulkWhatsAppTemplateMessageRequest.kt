/*
 * Request body for sending one named template to a list of recipients of a business; if not given,
 * the language defaults to "en" and the parameters to an empty list.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class SendBulkWhatsAppTemplateMessageRequest(
    val businessId: String,
    val recipients: List<String>,
    val templateName: String,
    val templateLanguage: String = "en",
    val templateParams: List<String> = emptyList()
)
