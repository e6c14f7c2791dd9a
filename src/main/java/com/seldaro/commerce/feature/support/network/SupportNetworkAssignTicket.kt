/*
 * Assigns a support ticket and passes the ticket response, or null, to a callback.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse

suspend fun SupportNetwork.assignTicket(
    onResult: (SupportTicketResponse?) -> Unit,
    request: AssignSupportTicketRequest
) {
    // The callback runs only after assignTicketAsync has produced its result, and only once per
    // call.
    onResult(assignTicketAsync(request).getOrNull())
}
