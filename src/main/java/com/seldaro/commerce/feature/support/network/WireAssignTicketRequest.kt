/*
 * Serializable body naming who a ticket is assigned to.
 */
package com.seldaro.commerce.feature.support.network

import kotlinx.serialization.Serializable

@Serializable
data class WireAssignTicketRequest(
    val assignedTo: String = ""
)
