/*
 * Fetches the comments of a ticket and passes the list response, or null, to a callback.
 */
package com.seldaro.commerce.feature.support.network

import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.TicketCommentListResponse

/**
 * Comments
 */

suspend fun SupportNetwork.retrieveComments(
    onResult: (TicketCommentListResponse?) -> Unit,
    request: RetrieveTicketCommentsRequest
) {
    // onResult is called once, after retrieveCommentsAsync completes, with a nullable list
    // response.
    onResult(retrieveCommentsAsync(request).getOrNull())
}
