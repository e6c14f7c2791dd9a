/*
 * Declares the single call that binds a ConversationViewModel to its handler.
 */
package com.seldaro.communication.conversation.handler

import com.seldaro.communication.conversation.viewModel.ConversationViewModel

interface IConversationHandler {
    fun setup(model: ConversationViewModel)
}
