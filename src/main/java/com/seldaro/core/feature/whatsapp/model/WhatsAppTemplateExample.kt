/*
 * Serializable example values for a template; every list defaults to empty, so missing fields
 * still decode.
 */
package com.seldaro.core.feature.whatsapp.model

import kotlinx.serialization.Serializable

@Serializable
data class WhatsAppTemplateExample(
    val bodyText: List<List<String>> = emptyList(),
    val headerText: List<String> = emptyList(),
    val headerHandle: List<String> = emptyList()
)
