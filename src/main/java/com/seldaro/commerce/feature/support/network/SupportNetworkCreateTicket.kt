/*
 * Creates a support ticket and reports the response through a callback instead of a return value.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.CreateSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse

suspend fun SupportNetwork.createTicket(
    onResult: (SupportTicketResponse?) -> Unit,
    request: CreateSupportTicketRequest
) {
    // Whatever getOrNull yields is passed on unchanged, so onResult must handle null.
    onResult(createTicketAsync(request).getOrNull())
}
