/*
 * Passes a created message to confirmSent under the conversation id taken from its request.
 */
package com.seldaro.communication.message.viewModel

import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest

internal suspend fun MessageViewModel.runConfirmSent(req: CreateMessageRequest, created: Message) {
    confirmSent(req.conversationId, created)
}
