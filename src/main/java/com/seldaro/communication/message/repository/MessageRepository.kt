/*
 * Keeps message state in four MutableStateFlows and exposes each as a read-only StateFlow. State
 * changes through emit, direct value assignment or atomic update. The removal methods build a new
 * ArrayList rather than changing the current one in place. StateFlow compares values with equals,
 * so a changed list is emitted, and a list with equal contents is not.
 */
package com.seldaro.communication.message.repository

import com.seldaro.core.feature.chat.message.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MessageRepository: IMessageRepository {
    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String>
        get() = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _allMessagesState = MutableStateFlow<ArrayList<Message>>(arrayListOf())
    override val allMessages: StateFlow<ArrayList<Message>>
        get() = _allMessagesState

    /**
     * MutableStateFlow.emit never suspends, so this matches emitAllMessagesNow apart from needing
     * a coroutine.
     */
    internal suspend fun emitAllMessages(value: ArrayList<Message>) {
        _allMessagesState.emit(value)
    }

    internal fun emitAllMessagesNow(value: ArrayList<Message>) {
        _allMessagesState.value = value
    }

    private val _messageState = MutableStateFlow<Message?>(null)
    override val message: StateFlow<Message?>
        get() = _messageState

    private val _editMessageState = MutableStateFlow<Message?>(null)
    override val editMessage: StateFlow<Message?>
        get() = _editMessageState

    override fun setEditMessage(message: Message?) {
        _editMessageState.value = message
    }

    override fun selectMessage(message: Message?) {
        _messageState.value = message
    }

    override fun removeMessage(id: String) {
        // update retries the lambda if another writer changes the flow in between. If no message
        // matches, the copy equals the old list and nothing is emitted.
        _allMessagesState.update { current ->
            ArrayList(current.filter { it.id != id })
        }
    }

    internal fun removeMessages(ids: Set<String>) {
        // An empty set returns early and skips copying the list.
        if (ids.isEmpty()) return
        _allMessagesState.update { current ->
            ArrayList(current.filter { it.id !in ids })
        }
    }

    override fun reset() {
        // Each flow is cleared separately, so observers can briefly see some flows reset and
        // others not.
        _allMessagesState.value = arrayListOf()
        _messageState.value = null
        _editMessageState.value = null
        _searchQueryState.value = ""
    }
}
