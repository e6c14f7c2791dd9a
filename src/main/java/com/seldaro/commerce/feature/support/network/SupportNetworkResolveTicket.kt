/*
 * Resolves a support ticket and delivers the response, or null, through onResult.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse

suspend fun SupportNetwork.resolveTicket(
    onResult: (SupportTicketResponse?) -> Unit,
    request: ResolveSupportTicketRequest
) {
    // The callback is invoked once per call, directly inside this suspend function.
    onResult(resolveTicketAsync(request).getOrNull())
}
