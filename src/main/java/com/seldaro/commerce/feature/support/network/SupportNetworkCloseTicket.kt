/*
 * Closes a support ticket and forwards the ticket response, or null, to onResult.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse

suspend fun SupportNetwork.closeTicket(
    onResult: (SupportTicketResponse?) -> Unit,
    request: CloseSupportTicketRequest
) {
    // Nothing is returned, so callers learn the outcome only through this callback.
    onResult(closeTicketAsync(request).getOrNull())
}
