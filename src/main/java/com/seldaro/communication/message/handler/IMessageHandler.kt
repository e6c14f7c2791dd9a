/*
 * Contract for building outgoing text and media Message objects for a conversation and sender,
 * plus a setup step taking a MessageViewModel.
 */
package com.seldaro.communication.message.handler

import com.seldaro.communication.message.viewModel.MessageViewModel
import com.seldaro.core.feature.chat.message.model.Message

interface IMessageHandler {
    fun setup(model: MessageViewModel)
    fun buildTextMessage(text: String, conversationId: String, senderId: String): Message
    fun buildMediaMessage(mediaUrl: String, type: String, conversationId: String, senderId: String): Message
}
