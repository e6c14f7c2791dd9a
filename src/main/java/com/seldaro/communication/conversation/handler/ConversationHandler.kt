package com.seldaro.communication.conversation.handler

import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.conversation.viewModel.ConversationViewModel
import com.seldaro.core.handler.DomainHandler
import org.koin.mp.KoinPlatform

class ConversationHandler : DomainHandler<ConversationViewModel>(), IConversationHandler {

    companion object {
        fun shared(): ConversationHandler = KoinPlatform.getKoin().get<ConversationHandler>()
    }

    /**
     * Resolved from Koin when the handler is constructed, so a ConversationRepository must
     * already be registered.
     */
    val repository: ConversationRepository = KoinPlatform.getKoin().get<ConversationRepository>()
}
