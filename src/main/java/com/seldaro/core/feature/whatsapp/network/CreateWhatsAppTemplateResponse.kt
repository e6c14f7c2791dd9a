/*
 * Reply with status, message and an optional WhatsAppTemplate payload; keys missing from the JSON
 * decode to the empty-string or null defaults.
 */
package com.seldaro.core.feature.whatsapp.network

import com.seldaro.core.feature.whatsapp.model.WhatsAppTemplate
import kotlinx.serialization.Serializable

@Serializable
data class CreateWhatsAppTemplateResponse(

    val status : String ="",
    val message : String ="",
    val payload : WhatsAppTemplate? =null,


    )
