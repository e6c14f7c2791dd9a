package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

/** Request body for editing a support ticket; the ticket id travels in the path. */
@Serializable
data class UpdateSupportTicketRequest(
    val id:          String,
    val subject:     String = "",
    val description: String = "",
    val priority:    String = "MEDIUM",
    val category:    String = "OTHER",
    val tags:        List<String> = emptyList(),
)
