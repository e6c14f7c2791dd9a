/*
 * Serializable template query: only businessId is required, and the other fields default to empty
 * filters, page 0 and limit 50.
 */
package com.seldaro.core.feature.whatsapp.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveWhatsAppTemplatesRequest(
    val businessId: String,
    val status: String = "",
    val category: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
