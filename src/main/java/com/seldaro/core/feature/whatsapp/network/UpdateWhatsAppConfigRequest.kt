/*
 * Serializable request body for updating a WhatsApp configuration; only id and businessId have no
 * default value.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * The default for updatedAt is evaluated on each construction, so it records when the request
 * object was built.
 */
@Serializable
data class UpdateWhatsAppConfigRequest(
    val id: String,
    val businessId: String,
    val phoneNumberId: String = "",
    val accessToken: String = "",
    val webhookVerifyToken: String = "",
    val isActive: Boolean? = null,
    val businessName: String = "",
    val updatedAt: String = getCurrentDateTimeInISO()
)
