/*
 * Asks the network to create a project conversation and accepts the result only when it carries
 * the requested project id. The reply stops loading, then splits three ways: a matching
 * conversation goes to surface, a conversation for another project is only logged as a warning,
 * and a missing payload is logged and sets the error text. The callback gets null in both failing
 * cases.
 */
package com.seldaro.communication.conversation.viewModel

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.log.SeldaroLogger

import java.util.concurrent.CancellationException

/**
 * Opens (creating if needed) a project's channel.
 */
internal suspend fun ConversationViewModel.openProjectChannel(
    request: CreateConversationRequest,
    callBack: (Conversation?) -> Unit,
    projectId: String
) {
    try {
        ConversationNetwork.shared().createConversation(request) { response ->
            stopLoading()
            // Only treat the returned conversation as the channel if it
            // belongs to this project.
            val conversation = response?.payload
                ?.takeIf { it.projectId == projectId }
            if (conversation != null) {
                surface(conversation)
            } else if (response?.payload != null) {
                SeldaroLogger.w(
                    "ConversationViewModel",
                    "openProjectChannel: the server returned a conversation that is not project $projectId's channel"
                )
            } else {
                SeldaroLogger.e("ConversationViewModel", "openProjectChannel: no channel for project $projectId")
                _error.value = "Failed to open project chat"
            }
            callBack(conversation)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        SeldaroLogger.e("ConversationViewModel", "Failed to open a project channel", e)
        stopLoading()
        callBack(null)
    }
}
