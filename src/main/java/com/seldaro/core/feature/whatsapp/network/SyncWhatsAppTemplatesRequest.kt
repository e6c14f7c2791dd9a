/*
 * Serializable sync request holding one businessId, which has no default and so is required when
 * decoding.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncWhatsAppTemplatesRequest(
    val businessId: String
)
