/*
 * Serializable request body holding WhatsApp business credentials, with blank defaults for the
 * optional names and ISO timestamps taken at construction.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each timestamp default calls getCurrentDateTimeInISO on its own, so the two may differ slightly,
 * and whether defaulted fields are written depends on the serializer's encodeDefaults setting.
 */
@Serializable
data class CreateWhatsAppConfigRequest(
    val businessId: String,
    val phoneNumberId: String,
    val accessToken: String,
    val webhookVerifyToken: String,
    val businessName: String = "",
    val wabaId: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
