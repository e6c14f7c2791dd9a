/*
 * Requests the gathering's group conversation and passes it, or null, to the caller's callback.
 * The network reply stops loading before anything else, sends a non-null payload to surface, and
 * otherwise logs the gathering id and sets the error text for a failed group chat.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Opens (creating if needed) the gathering's group conversation.
 */
internal suspend fun ConversationViewModel.openGatheringConversation(
    request: GatheringConversationRequest,
    callBack: (Conversation?) -> Unit,
    gatheringId: String
) {
    try {
        ConversationNetwork.shared().getOrCreateForGathering(request) { response ->
            stopLoading()
            // A null response and a response without a payload are handled the same way.
            val conversation = response?.payload
            if (conversation != null) {
                surface(conversation)
            } else {
                SeldaroLogger.e("ConversationViewModel", "openGatheringConversation: null payload for gathering=$gatheringId")
                _error.value = "Failed to open group chat"
            }
            callBack(conversation)
        }
    } catch (e: Exception) {
        // Lets coroutine cancellation propagate; other exceptions stop loading and report null.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to open gathering conversation", e)
        stopLoading()
        callBack(null)
    }
}
