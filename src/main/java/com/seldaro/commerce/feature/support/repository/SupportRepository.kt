/*
 * Holds support ticket state in memory as private MutableStateFlows, each exposed read-only and
 * replaced through its emit function or reset by clear().
 */
package com.seldaro.commerce.feature.support.repository

import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SupportRepository : ISupportRepository {

    private val _currentTicket = MutableStateFlow(SupportTicket())
    override val currentTicket: StateFlow<SupportTicket> get() = _currentTicket

    /**
     * Emit never really suspends here; an update equal to the current value is not re-delivered to
     * collectors.
     */
    override suspend fun emitCurrentTicket(value: SupportTicket) = _currentTicket.emit(value)

    private val _allTickets = MutableStateFlow<List<SupportTicket>>(mutableListOf())
    override val allTickets: StateFlow<List<SupportTicket>> get() = _allTickets

    override suspend fun emitAllTickets(value: List<SupportTicket>) = _allTickets.emit(value)

    private val _ticketComments = MutableStateFlow<List<TicketComment>>(mutableListOf())
    override val ticketComments: StateFlow<List<TicketComment>> get() = _ticketComments

    override suspend fun emitTicketComments(value: List<TicketComment>) = _ticketComments.emit(value)

    /**
     * Sets values directly, so it needs no coroutine; it is not declared in ISupportRepository.
     */
    fun clear() {
        _currentTicket.value = SupportTicket()
        _allTickets.value = mutableListOf()
        _ticketComments.value = mutableListOf()
    }
}
