/*
 * Requests the one-to-one conversation with a peer in a gathering and reports it through the
 * caller's callback. When the network answers, loading stops first, a conversation in the payload
 * goes to surface, and a missing response or payload is logged and sets the error text; the
 * callback then gets the conversation or null.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Opens (creating if needed) the direct 1:1 conversation with another member of
 * a gathering.
 */
internal suspend fun ConversationViewModel.openDirectConversation(
    request: DirectConversationRequest,
    callBack: (Conversation?) -> Unit,
    otherUserId: String,
    gatheringId: String
) {
    try {
        ConversationNetwork.shared().getOrCreateDirect(request) { response ->
            stopLoading()
            val conversation = response?.payload
            if (conversation != null) {
                surface(conversation)
            } else {
                SeldaroLogger.e(
                    "ConversationViewModel",
                    "openDirectConversation: null payload for peer=$otherUserId gathering=$gatheringId"
                )
                _error.value = "Failed to open conversation"
            }
            callBack(conversation)
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops; any other exception ends loading
        // and sends null to the callback instead.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to open direct conversation", e)
        stopLoading()
        callBack(null)
    }
}
