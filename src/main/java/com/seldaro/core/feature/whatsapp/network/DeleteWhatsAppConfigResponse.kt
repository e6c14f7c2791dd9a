/*
 * Reply with only status and message strings; either key missing from the JSON decodes as an empty
 * string.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWhatsAppConfigResponse(

    val status : String ="",
    val message : String ="",


    )
