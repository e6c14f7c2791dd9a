/*
 * Fetches business-scoped conversations through the shared network client. On an answer it clears
 * loading and passes the response and onSettled to onInboxAnswered. On a thrown failure it logs,
 * sets _error, clears loading and calls onSettled itself.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Business-scoped variant of [retrieveInbox]; [onSettled] is handed on with
 * the answer, or invoked directly when the request fails.
 */
internal suspend fun ConversationViewModel.retrieveForBusiness(
    request: FetchBusinessConversationRequest,
    onSettled: (() -> Unit)?
) {
    try {
        ConversationNetwork.shared().retrieve(request) { response ->
            stopLoading()
            onInboxAnswered(response, "retrieveForBusiness", onSettled)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations for business", e)
        _error.value = "Failed to load conversations"
        stopLoading()
        // Runs last, so the completion hook sees loading already stopped and the error already
        // set.
        onSettled?.invoke()
    }
}
