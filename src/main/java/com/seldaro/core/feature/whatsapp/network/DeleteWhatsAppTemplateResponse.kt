/*
 * Deletion reply whose status and message fall back to empty strings when absent.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWhatsAppTemplateResponse(
    val status: String = "",
    val message: String = "",
)
