/*
 * Contract for observable message state (search text, message list, selected and edited message)
 * with setters and removal, where reset does nothing by default.
 */
package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.flow.StateFlow

interface IMessageRepository {
    val searchQuery: StateFlow<String>
    val allMessages: StateFlow<ArrayList<Message>>
    val message: StateFlow<Message?>
    val editMessage: StateFlow<Message?>

    fun setEditMessage(message: Message?)
    fun selectMessage(message: Message?)

    fun removeMessage(id: String)

    fun reset() {}
}
