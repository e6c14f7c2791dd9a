/*
 * Asks the shared network client for the inbox; its callback clears loading, then hands the
 * response to onInboxAnswered labelled "retrieve", while a thrown failure is logged, exposed
 * through _error and also clears loading.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Loads the conversation inbox. Cancellation is rethrown so it is not
 * reported as a failure.
 */
internal suspend fun ConversationViewModel.retrieveInbox(
    request: FetchConversationRequest
) {
    try {
        ConversationNetwork.shared().retrieve(request) { response ->
            stopLoading()
            onInboxAnswered(response, "retrieve")
        }
    } catch (e: Exception) {
        // On the JVM, coroutine cancellation uses this exception type, so rethrowing it lets the
        // caller's scope unwind.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations", e)
        _error.value = "Failed to load conversations"
        stopLoading()
    }
}
