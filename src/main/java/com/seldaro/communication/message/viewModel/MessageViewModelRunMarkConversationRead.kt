/*
 * Asks the server to mark a conversation read, up to an optional message id. If the server
 * accepts, the conversation's unread count is set to zero, but only when a repository is
 * available. A rejection or exception is only logged.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.CancellationException

internal suspend fun MessageViewModel.runMarkConversationRead(conversationId: String, upToMessageId: Long?) {
    try {
        MessageNetwork.shared().markRead(MarkReadRequest(conversationId, upToMessageId)) { ok ->
            if (ok) {
                // If conversationRepository() returns null, the server-side mark stands but no
                // local count changes.
                conversationRepository()?.setUnread(conversationId, 0)
            } else {
                SeldaroLogger.w("MessageViewModel", "markConversationRead: server rejected for $conversationId")
            }
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (error: Exception) {
        SeldaroLogger.e("MessageViewModel", "markConversationRead failed", error)
    }
}
