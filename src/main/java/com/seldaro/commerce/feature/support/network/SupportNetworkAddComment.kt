/*
 * Sends a new comment for a ticket and hands the outcome to a callback rather than returning it.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.TicketCommentResponse

/**
 * Support Helpers
 */

suspend fun SupportNetwork.addComment(
    onResult: (TicketCommentResponse?) -> Unit,
    request: AddTicketCommentRequest
) {
    // onResult is called exactly once, in the calling coroutine, and must accept null.
    onResult(addCommentAsync(request).getOrNull())
}
