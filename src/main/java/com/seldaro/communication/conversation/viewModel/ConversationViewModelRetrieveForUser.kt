/*
 * Fetches user-scoped conversations through the shared network client, clearing loading before
 * passing the response to onInboxAnswered labelled "retrieveForUser"; a thrown failure is logged,
 * published through _error and also clears loading.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * User-scoped variant of [retrieveInbox].
 */
internal suspend fun ConversationViewModel.retrieveForUser(
    request: FetchConversationRequest
) {
    try {
        ConversationNetwork.shared().retrieve(request) { response ->
            stopLoading()
            onInboxAnswered(response, "retrieveForUser")
        }
    } catch (e: Exception) {
        // Rethrown rather than reported, so a cancelled load shows no error message.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to retrieve conversations for user", e)
        _error.value = "Failed to load conversations"
        stopLoading()
    }
}
