/*
 * Serializable payload for assigning a ticket to assignedTo; all three fields are required, since
 * none has a default.
 */
package com.seldaro.core.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class AssignSupportTicketRequest(
    val id: String,
    val businessId: String,
    val assignedTo: String,
)
