/*
 * Runs a ticket update through SupportNetwork and hands the response to a callback.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest

/**
 * onResult receives whatever getOrNull returns, so it must handle null.
 */
internal suspend fun runUpdateTicket(
    network: SupportNetwork,
    request: UpdateSupportTicketRequest,
    onResult: (SupportTicketResponse?) -> Unit
) = onResult(network.updateTicketAsync(request).getOrNull())
