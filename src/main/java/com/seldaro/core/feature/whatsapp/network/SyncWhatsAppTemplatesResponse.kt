package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty values.
 */
@Serializable
data class SyncWhatsAppTemplatesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<WhatsAppTemplate> = emptyList()
)
