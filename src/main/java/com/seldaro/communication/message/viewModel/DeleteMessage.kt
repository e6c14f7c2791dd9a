/*
 * Asks the server to delete a message by id and, when a non-null response arrives, has the model
 * forget it in a new coroutine; null responses and failures are only logged.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.DeleteMessageRequest
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun deleteMessage(id: String, model: MessageViewModel) {
    try {
        MessageNetwork.shared().delete(DeleteMessageRequest(id)) { r ->
            if (r != null) model.scope.launch { model.forget(id) } else SeldaroLogger.e(
                "MessageViewModel", "delete: null response for id=$id"
            )
        }
    } catch (cancellationException: CancellationException) {
        // Rethrown so coroutine cancellation still propagates to the caller.
        throw cancellationException
    } catch (e: Exception) {
        SeldaroLogger.e("MessageViewModel", "Failed to delete message", e)
    }
}
