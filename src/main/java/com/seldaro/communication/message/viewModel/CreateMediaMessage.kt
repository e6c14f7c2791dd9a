/*
 * Sends a media message request and reports the payload, or null, through callBack; loading is
 * stopped on both the response path and the failure path, and a non-null payload is confirmed as
 * sent.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal suspend fun createMediaMessage(
    request: CreateMessageRequest, model: MessageViewModel, callBack: (Message?) -> Unit, conversationId: String
) {
    try {
        MessageNetwork.shared().createMessage(request, request.clientMessageId) { r ->
            model.stopLoading()
            val real = r?.payload
            // Confirmation is launched separately, so callBack below does not wait for it.
            if (real != null) model.scope.launch { model.confirmSent(conversationId, real) } else SeldaroLogger.e(
                "MessageViewModel", "createMediaMessage: null response ($conversationId)"
            )
            callBack(real)
        }
    } catch (cancellationException: CancellationException) {
        // Rethrown so cancellation is not swallowed as an ordinary failure.
        throw cancellationException
    } catch (e: Exception) {
        model.stopLoading()
        SeldaroLogger.e("MessageViewModel", "Failed to create media message", e)
        callBack(null)
    }
}
