package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Server body for creating a ticket: the SDK's customer fields travel as the reporter and the
 * category as categoryPath.
 */
@Serializable
data class WireCreateTicketRequest(
    val businessId: String = "",
    val reporterUserId: String = "",
    val subject: String = "",
    val description: String = "",
    val priority: String = "",
    val categoryPath: String = "",
    val reporterName: String = "",
    val reporterEmail: String = "",
    val tags: List<String> = emptyList(),
)
