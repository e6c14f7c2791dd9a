/*
 * Serializable ticket-update body; every field defaults, so any omitted key decodes to its
 * default.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class WireUpdateTicketRequest(
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val category: String = "",
    val tags: List<String>? = null,
)
