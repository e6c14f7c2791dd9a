/*
 * Exposes the current ticket, all tickets and ticket comments as read-only StateFlows; callers
 * change each one only through its paired suspending emit function.
 */
package com.seldaro.commerce.feature.support.repository

import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.coroutines.flow.StateFlow

interface ISupportRepository {

    val currentTicket: StateFlow<SupportTicket>
    suspend fun emitCurrentTicket(value: SupportTicket)

    val allTickets: StateFlow<List<SupportTicket>>
    suspend fun emitAllTickets(value: List<SupportTicket>)

    val ticketComments: StateFlow<List<TicketComment>>
    suspend fun emitTicketComments(value: List<TicketComment>)
}
