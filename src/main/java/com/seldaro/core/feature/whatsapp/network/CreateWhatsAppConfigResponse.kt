package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppConfig
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so replies missing any field still decode.
 */
@Serializable
data class CreateWhatsAppConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: WhatsAppConfig? = null
)
