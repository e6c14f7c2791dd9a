/*
 * Serializable payload naming a ticket and its business, plus an optional reason that defaults to
 * empty.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class ReopenSupportTicketRequest(
    val id: String,
    val businessId: String,
    val reason: String = "",
)
