/*
 * Holds the support feature's fixed strings: an API path prefix, a collection name, and event
 * identifiers for ticket and comment actions.
 */
package com.seldaro.core.feature.support.event

/**
 * The private constructor means no instance can be made, so only the companion's constants are
 * usable.
 */
internal class SupportEvent private constructor() {
    companion object {
        const val api = "/api/support/"

        const val collectionName = "SupportTicket"

        const val createTicket = "CREATE_SUPPORT_TICKET"
        const val updateTicket = "UPDATE_SUPPORT_TICKET"
        const val retrieveTickets = "RETRIEVE_SUPPORT_TICKETS"
        const val deleteTicket = "DELETE_SUPPORT_TICKET"
        const val assignTicket = "ASSIGN_SUPPORT_TICKET"
        const val resolveTicket = "RESOLVE_SUPPORT_TICKET"
        const val reopenTicket = "REOPEN_SUPPORT_TICKET"
        const val closeTicket = "CLOSE_SUPPORT_TICKET"
        const val addComment = "ADD_TICKET_COMMENT"
        const val retrieveComments = "RETRIEVE_TICKET_COMMENTS"
    }
}
