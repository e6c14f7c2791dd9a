package com.seldaro.communication.conversation.repository

import com.seldaro.communication.conversation.network.ConversationNetwork
import com.seldaro.communication.realtime.ChatTime
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.CreateConversationResponse
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Conversation list state plus the inbox calls. The network is taken through a lambda so the
 * Koin lookup happens on first use.
 */
class ConversationRepository internal constructor(
    private val network: () -> ConversationNetwork
) : IConversationRepository {

    constructor() : this({ ConversationNetwork.shared() })

    private val _searchQueryState = MutableStateFlow("")
    override val searchQuery: StateFlow<String>
        get() = _searchQueryState

    internal suspend fun emitSearchQuery(value: String) {
        _searchQueryState.emit(value)
    }

    private val _allConversationsState = MutableStateFlow<ArrayList<Conversation>>(arrayListOf())
    override val allConversations: StateFlow<ArrayList<Conversation>>
        get() = _allConversationsState

    internal suspend fun emitAllConversations(value: ArrayList<Conversation>) {
        _allConversationsState.emit(value)
    }

    /** Replaces the list with [transform] of the current one, atomically. */
    internal fun updateConversations(transform: (List<Conversation>) -> List<Conversation>) {
        _allConversationsState.update { current -> ArrayList(transform(current)) }
    }

    private val _conversationState = MutableStateFlow<Conversation?>(null)
    override val conversation: StateFlow<Conversation?>
        get() = _conversationState

    private val _editConversationState = MutableStateFlow<Conversation?>(null)
    override val editConversation: StateFlow<Conversation?>
        get() = _editConversationState

    override fun setEditConversation(conversation: Conversation?) {
        _editConversationState.value = conversation
    }

    override fun selectConversation(conversation: Conversation?) {
        _conversationState.value = conversation
    }

    private val _unreadCountsState = MutableStateFlow<Map<String, Int>>(emptyMap())
    override val unreadCounts: StateFlow<Map<String, Int>>
        get() = _unreadCountsState

    override fun setUnread(conversationId: String, count: Int) {
        _unreadCountsState.update { current ->
            if (count > 0) current + (conversationId to count) else current - conversationId
        }
    }

    /** The server's counts win for every conversation it answered about ([ids]). */
    internal fun mergeUnreadCounts(ids: List<String>, counts: Map<String, Int>) {
        _unreadCountsState.update { current ->
            val merged = current.toMutableMap()
            ids.forEach { id ->
                val count = counts[id] ?: 0
                if (count > 0 && id != activeConversationId) merged[id] = count else merged.remove(id)
            }
            merged
        }
    }

    /** Conversation open on screen; blank when none. */
    @Volatile
    var activeConversationId: String = ""
        private set

    fun setActiveConversation(conversationId: String) {
        activeConversationId = conversationId
        setUnread(conversationId, 0)
    }

    /** Clears the active conversation only if it is still [conversationId]. */
    fun clearActiveConversation(conversationId: String) {
        if (activeConversationId == conversationId) activeConversationId = ""
    }

    /** Last message id applied per conversation, so a repeated frame is not counted twice. */
    private val lastAppliedMessage = HashMap<String, String>()

    /**
     * Advances a known conversation's tile for a new message: preview, time, newest-first order,
     * and one more unread when [countUnread]. Returns false when the conversation is not listed.
     */
    internal fun applyNewMessage(
        conversationId: String,
        preview: String?,
        bumpedAt: String,
        messageId: String,
        countUnread: Boolean,
    ): Boolean {
        var applied = false
        var repeated = false
        updateConversations { current ->
            val existing = current.firstOrNull { it.id == conversationId } ?: return@updateConversations current
            applied = true
            repeated = messageId.isNotBlank() && synchronized(lastAppliedMessage) {
                lastAppliedMessage.put(conversationId, messageId) == messageId
            }
            val bumped = existing.copy(
                lastMessage = preview ?: existing.lastMessage,
                lastMessageAt = bumpedAt,
            ).preserveBaseExact(existing)
            bumped.updatedAt = ChatTime.later(existing.updatedAt, bumpedAt)
            current.map { if (it.id == conversationId) bumped else it }
                .sortedWith(ChatTime.newestFirst { it.updatedAt })
        }
        if (applied && countUnread && !repeated) {
            _unreadCountsState.update { it + (conversationId to (it[conversationId] ?: 0) + 1) }
        }
        return applied
    }

    internal suspend fun fetchConversations(request: FetchConversationRequest): FetchConversationResponse? {
        var answer: FetchConversationResponse? = null
        network().retrieve(request) { answer = it }
        return answer
    }

    internal suspend fun fetchBusinessConversations(request: FetchBusinessConversationRequest): FetchConversationResponse? {
        var answer: FetchConversationResponse? = null
        network().retrieve(request) { answer = it }
        return answer
    }

    internal suspend fun createConversation(request: CreateConversationRequest): Conversation? {
        var answer: CreateConversationResponse? = null
        network().createConversation(request) { answer = it }
        return answer?.payload
    }

    /** The project's channel, or null when the server answers with another project's conversation. */
    internal suspend fun openProjectChannel(request: CreateConversationRequest): Conversation? =
        createConversation(request)?.takeIf { it.projectId == request.projectId }

    internal suspend fun openDirectConversation(request: DirectConversationRequest): Conversation? {
        var answer: CreateConversationResponse? = null
        network().getOrCreateDirect(request) { answer = it }
        return answer?.payload
    }

    internal suspend fun getOrCreateDirect(otherUserId: String): Conversation? =
        openDirectConversation(DirectConversationRequest(otherUserId = otherUserId))

    internal suspend fun openGatheringConversation(request: GatheringConversationRequest): Conversation? {
        var answer: CreateConversationResponse? = null
        network().getOrCreateForGathering(request) { answer = it }
        return answer?.payload
    }

    /** Total unread messages over the gathering's conversations; 0 when the call fails. */
    internal suspend fun fetchUnread(gatheringId: String): Int {
        var answer: FetchConversationResponse? = null
        network().unread(GatheringConversationRequest(gatheringId)) { answer = it }
        return answer?.unreadCounts?.values?.sum() ?: 0
    }

    override fun reset() {
        _allConversationsState.value = arrayListOf()
        _conversationState.value = null
        _editConversationState.value = null
        _searchQueryState.value = ""
        _unreadCountsState.value = emptyMap()
        activeConversationId = ""
        synchronized(lastAppliedMessage) { lastAppliedMessage.clear() }
    }
}
