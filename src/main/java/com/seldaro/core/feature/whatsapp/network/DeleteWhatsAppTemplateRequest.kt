/*
 * Serializable body that identifies the template to delete by id, business id and name.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteWhatsAppTemplateRequest(
    val id: String,
    val businessId: String,
    val name: String,
)
