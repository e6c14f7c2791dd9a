/*
 * Reopens a support ticket and passes the ticket response, or null, to a callback.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse

suspend fun SupportNetwork.reopenTicket(
    onResult: (SupportTicketResponse?) -> Unit,
    request: ReopenSupportTicketRequest
) {
    // onResult runs in the caller's coroutine once reopenTicketAsync has finished.
    onResult(reopenTicketAsync(request).getOrNull())
}
