/*
 * Holds the serializable payload for creating a WhatsApp message template for a business, with
 * language, components and timestamps filled in by default.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateCategory
import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateComponent
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * createdAt and updatedAt each call getCurrentDateTimeInISO() separately at construction, so the
 * two values can differ slightly.
 */
@Serializable
data class CreateWhatsAppTemplateRequest(
    val businessId: String,
    val name: String,
    val language: String = "en",
    val category: WhatsAppTemplateCategory,
    val components: List<WhatsAppTemplateComponent> = emptyList(),
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
