/*
 * Carries the filter and paging fields for a ticket-list request, defaulting strings to empty and
 * paging to page 1, limit 20.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization's Json, properties still at their defaults are left out of the
 * output unless encodeDefaults is enabled.
 */
@Serializable
data class WireListTicketsRequest(
    val businessId: String = "",
    val status: String = "",
    val priority: String = "",
    val category: String = "",
    val assignedTo: String = "",
    val page: Int = 1,
    val limit: Int = 20,
)
