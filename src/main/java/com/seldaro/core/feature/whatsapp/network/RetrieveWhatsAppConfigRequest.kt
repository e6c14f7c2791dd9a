/*
 * Serializable request body that carries only the business id.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWhatsAppConfigRequest(
    val businessId: String,
)
