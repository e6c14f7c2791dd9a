/*
 * Builds outgoing Message objects for a conversation and sender, stamping each with the current
 * time in whole epoch seconds. The handler is a DomainHandler over MessageViewModel, and shared()
 * returns the instance registered in Koin.
 */
package com.seldaro.communication.message.handler

import com.seldaro.communication.message.model.MessageContentType
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.handler.DomainHandler
import kotlin.time.Clock
import org.koin.mp.KoinPlatform

class MessageHandler : DomainHandler<MessageViewModel>(), IMessageHandler {

    companion object {
        fun shared(): MessageHandler = KoinPlatform.getKoin().get<MessageHandler>()
    }

    /**
     * Resolved from Koin while the handler is being constructed, so a MessageRepository definition
     * must already be registered at that point, or construction fails.
     */
    val repository: MessageRepository = KoinPlatform.getKoin().get<MessageRepository>()

    /**
     * The text is trimmed, so "  hi \n" is stored as "hi". A whitespace-only string becomes an
     * empty body, because nothing here rejects it.
     */
    override fun buildTextMessage(text: String, conversationId: String, senderId: String): Message = Message(
        senderId,
        conversationId,
        Clock.System.now().epochSeconds,
        text.trim(),
        MessageContentType.TEXT,
    )

    /**
     * Both mediaUrl and type are stored exactly as given. The type is not checked against
     * MessageContentType.
     */
    override fun buildMediaMessage(
        mediaUrl: String,
        type: String,
        conversationId: String,
        senderId: String
    ): Message = Message(
        senderId,
        conversationId,
        Clock.System.now().epochSeconds,
        mediaUrl,
        type,
    )
}
