/*
 * Holds the decoded reply to a WhatsApp config request.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode without error; payload stays null when omitted.
 */
@Serializable
data class RetrieveWhatsAppConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: WhatsAppConfig? = null,
)
