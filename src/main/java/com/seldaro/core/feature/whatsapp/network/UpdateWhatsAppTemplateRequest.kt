/*
 * Carries the serialized body for replacing the components of an existing WhatsApp template under
 * a business.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplateComponent
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * When no updatedAt is given, getCurrentDateTimeInISO is called again for each new instance.
 */
@Serializable
data class UpdateWhatsAppTemplateRequest(
    val id: String, // Existing Template ID
    val businessId: String,
    val components: List<WhatsAppTemplateComponent> = emptyList(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
