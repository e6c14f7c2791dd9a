/*
 * Decoded reply envelope whose payload is a list of support tickets.
 */
package com.seldaro.core.feature.support.network

import com.seldaro.core.feature.support.model.SupportTicket
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode to empty values instead of failing.
 */
@Serializable
data class SupportTicketListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<SupportTicket> = emptyList()
)
