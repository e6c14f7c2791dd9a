/*
 * Fetches support tickets for the given request and hands the list response, or null, to a
 * callback.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse

suspend fun SupportNetwork.retrieveTickets(
    onResult: (SupportTicketListResponse?) -> Unit,
    request: RetrieveSupportTicketsRequest
) {
    // onResult must accept null and runs in the calling coroutine right after retrieveTicketsAsync
    // returns.
    onResult(retrieveTicketsAsync(request).getOrNull())
}
