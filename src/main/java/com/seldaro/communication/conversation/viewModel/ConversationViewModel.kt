package com.seldaro.communication.conversation.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.conversation.handler.ConversationHandler
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.realtime.ChatFrames
import com.seldaro.communication.realtime.ChatTime
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.conversation.network.CreateConversationRequest
import com.seldaro.core.feature.chat.conversation.network.DirectConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchBusinessConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationRequest
import com.seldaro.core.feature.chat.conversation.network.FetchConversationResponse
import com.seldaro.core.feature.chat.conversation.network.GatheringConversationRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.util.currentDateTimeInISO
import com.seldaro.storage.table.chat.conversation.ConversationDatabaseTable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConversationViewModel : AppViewModel() {

    val repository: ConversationRepository = ConversationHandler.shared().repository
    
    // Error
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Presentation data holds Flows
    val allConversations get() = repository.allConversations
    val searchQuery get() = repository.searchQuery
    val conversation get() = repository.conversation
    val editConversation get() = repository.editConversation
    val unreadCounts get() = repository.unreadCounts

    fun clearError() {
        _error.value = null
    }

    /**
     * Clear the unread badge for a conversation the user has opened, locally,
     * so the badge reacts to the tap immediately.
     */
    fun markReadLocally(conversationId: String) {
        repository.setUnread(conversationId, 0)
    }

    /**
     * Inbox refresh query used by the realtime catch-up path ([refreshInboxQuietly]).
     * Remembered each time an inbox is fetched; `null` until the first fetch.
     */
    private sealed interface InboxQuery {
        data object ForUser : InboxQuery
        data class ForBusiness(val businessId: String) : InboxQuery
    }

    private var lastInboxQuery: InboxQuery? = null
    private val refreshLock = Any()

    /**
     * True while an append-only inbox refresh is in flight, so a burst of
     * socket frames collapses into one fetch instead of stampeding the server.
     */
    private var quietRefreshInFlight = false

    init {
        // Subscribe to realtime frames so a new-message frame for an unknown
        // conversation (new thread, or one we have no local record of) triggers
        // an inbox refresh. Known conversations advance instantly via the binder,
        // so this path stays quiet in the steady state.
        runCatching { CommunicationSocket.shared() }.getOrNull()?.let { socket ->
            scope.launch {
                socket.events
                    .collect { (event, payload) ->
                        if (event == "NEW_MESSAGE") {
                            onNewMessageFrame(ChatFrames.newMessage(ChatFrames.parse(payload)))
                        }
                    }
            }
        }
    }

    override fun changeSearchQuery(value: String) {
        scope.launch {
            repository.emitSearchQuery(value)
        }
        performSearch(value)
    }

    /** Full conversation list kept aside while a search shows a subset; `null` when no search is active. */
    private var searchBase: List<Conversation>? = null
    private val searchMutex = Mutex()

    override fun performSearch(value: String) {
        val query = value.lowercase()
        scope.launch { searchMutex.withLock {
            searchBase?.let { base ->
                val shown = repository.allConversations.value
                repository.emitAllConversations(ArrayList(base))
                emitMerged(shown)
            }
            val all = ArrayList(repository.allConversations.value)
            searchBase = if (query.isEmpty()) null else all
            val filtered = all.filter { conv ->
                conv.groupName.lowercase().contains(query)
            } as ArrayList<Conversation>
            repository.emitAllConversations(filtered)
        } }
    }

    fun selectConversation(conversation: Conversation?) {
        repository.selectConversation(conversation)
    }

    fun editConversation(conversation: Conversation?) {
        repository.setEditConversation(conversation)
    }

    fun editConversationName(value: String) {
        val editConv = repository.editConversation.value ?: return
        repository.setEditConversation(editConv.copy(groupName = value).preserveBaseExact(editConv))
    }

    fun retrieve() {
        loadFromStorage()
        if (AuthHandler.shared().isLoggedIn()) {
            rememberInboxQuery(InboxQuery.ForUser)
            startLoading()
            val request = FetchConversationRequest(AuthHandler.shared().userId, "")
            scope.launch {
                val response = repository.fetchConversations(request)
                stopLoading()
                onInboxAnswered(response, "retrieve")
            }
        }
    }

    fun retrieveForUser() {
        loadFromStorage()
        rememberInboxQuery(InboxQuery.ForUser)
        startLoading()
        val request = FetchConversationRequest(AuthHandler.shared().userId, "")
        scope.launch {
            val response = repository.fetchConversations(request)
            stopLoading()
            onInboxAnswered(response, "retrieveForUser")
        }
    }

    fun retrieveForBusiness(businessId: String, onSettled: (() -> Unit)? = null) {
        loadFromStorage()
        rememberInboxQuery(InboxQuery.ForBusiness(businessId))
        startLoading()
        val request = FetchBusinessConversationRequest(businessId, "")
        scope.launch {
            val response = repository.fetchBusinessConversations(request)
            stopLoading()
            onInboxAnswered(response, "retrieveForBusiness", onSettled)
        }
    }

    /**
     * Shared continuation for the inbox fetches above. The unread counts carried
     * on the response are merged into the cache before rendering. An empty
     * `payload` still calls [onSettled].
     */
    private fun onInboxAnswered(
        response: FetchConversationResponse?,
        operation: String,
        onSettled: (() -> Unit)? = null
    ) {
        _error.value = if (response == null) "Failed to load conversations" else null
        if (response != null) {
            repository.mergeUnreadCounts(
                response.payload.map { it.id },
                response.unreadCounts
            )
        }
        if (response != null && response.payload.isNotEmpty()) {
            scope.launch {
                try {
                    emitMerged(response.payload)
                    ConversationDatabaseTable().insertAllSuspend(response.payload)
                    loadFromStorage()
                } finally {
                    onSettled?.invoke()
                }
            }
        } else {
            SeldaroLogger.e("ConversationViewModel", "$operation: null response or empty payload")
            if (response != null) {
                // A real-but-empty answer should refresh the list and settle.
                scope.launch {
                    try {
                        emitMerged(emptyList())
                    } finally {
                        onSettled?.invoke()
                    }
                }
            } else {
                onSettled?.invoke()
            }
        }
    }

    fun openGatheringConversation(
        gatheringId: String,
        groupName: String,
        participantIds: List<String>,
        callBack: (Conversation?) -> Unit = {}
    ) {
        loadFromStorage()
        startLoading()
        val ids = participantIds
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(",")
        val request = GatheringConversationRequest(gatheringId, groupName, ids)
        scope.launch {
            val conversation = repository.openGatheringConversation(request)
            stopLoading()
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    fun openDirectConversation(otherUserId: String, gatheringId: String, callBack: (Conversation?) -> Unit = {}) {
        loadFromStorage()
        startLoading()
        val request = DirectConversationRequest(gatheringId, otherUserId)
        scope.launch {
            val conversation = repository.openDirectConversation(request)
            stopLoading()
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    /**
     * Finds or creates the direct conversation with [otherUserId]. Calls back
     * with `null` for a blank id or the signed-in user's own id.
     */
    fun getOrCreateDirect(otherUserId: String, callBack: (Conversation?) -> Unit) {
        if (otherUserId.isBlank() || otherUserId == currentUserId()) {
            callBack(null)
            return
        }
        startLoading()
        scope.launch {
            val conversation = repository.getOrCreateDirect(otherUserId)
            stopLoading()
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    /**
     * Opens the channel conversation of [projectId]. Calls back with `null`
     * for a blank id.
     */
    fun openProjectChannel(projectId: String, callBack: (Conversation?) -> Unit) {
        if (projectId.isBlank()) {
            callBack(null)
            return
        }
        val userId = currentUserId()
        val request = CreateConversationRequest(
            userId,
            participants = userId,
            isGroup = 1,
            projectId = projectId,
        )
        startLoading()
        scope.launch {
            val conversation = repository.openProjectChannel(request)
            stopLoading()
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    /** Fetches the unread count of a gathering's conversations. */
    fun fetchGatheringUnread(gatheringId: String, callBack: (Int) -> Unit) {
        scope.launch { callBack(repository.fetchUnread(gatheringId)) }
    }

    fun createConversation(participantId: String, businessId: String = "", callBack: (Conversation?) -> Unit = {}) {
        val userId = AuthHandler.shared().userId
        val request = CreateConversationRequest(
            userId,
            businessId = businessId,
            adminUsers = userId,
            participants = userId + "," + participantId,
        )
        scope.launch {
            val conversation = repository.createConversation(request)
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    fun createGroupConversation(participantIds: List<String>, groupName: String, businessId: String = "", callBack: (Conversation?) -> Unit = {}) {
        val userId = AuthHandler.shared().userId
        val all = (listOf(userId) + participantIds).distinct().joinToString(",")
        val request = CreateConversationRequest(
            userId,
            businessId = businessId,
            adminUsers = userId,
            participants = all,
            groupName = groupName,
            isGroup = 1,
        )
        scope.launch {
            val conversation = repository.createConversation(request)
            conversation?.let { surface(it) }
            callBack(conversation)
        }
    }

    // =================================================================
    // Notification-list realtime binder
    // =================================================================

    /**
     * Handle a new-message frame for the whole-user inbox list.
     *
     * - **Known conversation:** the repository advances the tile
     *   (preview/time/order) and bumps its unread badge for a foreign message
     *   in another conversation than the active one.
     * - **Unknown conversation:** fall back to an append-only refresh so the
     *   new tile appears; already-loaded tiles are kept.
     */
    private fun onNewMessageFrame(frame: ChatFrames.NewMessage) {
        val conversationId = frame.conversationId
        if (conversationId.isBlank()) return
        val me = currentUserId()
        val fromOther = frame.senderId.isNotBlank() && frame.senderId != me
        // Prefer the conversation's bumped `updatedAt`; fall back to the message
        // `sentTime`, then to now, so the tile still leads the list.
        val bumpedAt = frame.conversationUpdatedAt
            .ifBlank { frame.sentTime }
            .ifBlank { currentDateTimeInISO }
        val applied = repository.applyNewMessage(
            conversationId = conversationId,
            preview = frame.preview,
            bumpedAt = bumpedAt,
            messageId = frame.messageId,
            countUnread = fromOther && conversationId != repository.activeConversationId,
        )
        if (!applied) refreshInboxQuietly()
    }

    private fun rememberInboxQuery(query: InboxQuery) {
        synchronized(refreshLock) { lastInboxQuery = query }
    }

    /**
     * Append-only, coalesced refresh of the last-loaded inbox — the fallback
     * for a frame about an unknown conversation. Concurrent triggers collapse
     * into the single in-flight fetch; the fetched conversations are merged by
     * id through [emitMerged].
     */
    private fun refreshInboxQuietly() {
        val query = synchronized(refreshLock) {
            if (quietRefreshInFlight) return // coalesce a stampede into one fetch
            val q = lastInboxQuery ?: return
            quietRefreshInFlight = true
            q
        }
        scope.launch {
            try {
                val response = when (query) {
                    InboxQuery.ForUser ->
                        repository.fetchConversations(FetchConversationRequest(currentUserId(), ""))
                    is InboxQuery.ForBusiness ->
                        repository.fetchBusinessConversations(FetchBusinessConversationRequest(query.businessId, ""))
                }
                onInboxAnswered(response, "refreshInboxQuietly")
            } finally {
                synchronized(refreshLock) { quietRefreshInFlight = false }
            }
        }
    }

    // =================================================================
    // Notification-list state helpers
    // =================================================================

    /** Merge a freshly created/opened conversation into the inbox list. */
    private fun surface(conversation: Conversation) {
        scope.launch { emitMerged(listOf(conversation)) }
        scope.launch { ConversationDatabaseTable().insertAllSuspend(listOf(conversation)) }
    }

    /** Hydrate the conversation list from the local cache. */
    private fun loadFromStorage() {
        scope.launch {
            try {
                ConversationDatabaseTable().retrieveForParticipant(currentUserId()) { conversations ->
                    scope.launch { emitMerged(conversations) }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("ConversationViewModel", "Failed to load conversations from storage", e)
            }
        }
    }

    /**
     * Merge incoming conversations into the current list.
     * - Deduplicates by conversation ID; the one with the newer `updatedAt` wins,
     *   otherwise the incoming one.
     * - Keeps only conversations that include the signed-in user.
     * - Re-sorts newest-first.
     * - Emits the result so every screen observing `allConversations` reflects the change.
     */
    private fun emitMerged(incoming: List<Conversation>) {
        // Scope the merge to the account that is actually signed in; rows of a
        // different account are dropped via `includes`.
        val me = currentUserId()
        repository.updateConversations { current ->
            // Build a map of all current conversations keyed by ID
            val merged = LinkedHashMap<String, Conversation>()
            // Seed with what's currently in memory
            current.forEach { conv -> merged[conv.id] = conv }
            // Apply incoming — newer `updatedAt` wins. Otherwise this resolves
            // to `incoming`, so an explicit re-fetch still refreshes in-memory state.
            incoming.forEach { conv ->
                val existing = merged[conv.id]
                merged[conv.id] = if (existing != null &&
                    ChatTime.isLater(existing.updatedAt, conv.updatedAt)
                ) existing else conv
            }
            // Drop rows that don't include the signed-in user.
            merged.values
                .filter { it.includes(me) }
                // Newest activity first.
                .sortedWith(ChatTime.newestFirst { it.updatedAt })
        }
    }

    /** The signed-in user's id, or `""` when logged out / unavailable. */
    private fun currentUserId(): String =
        runCatching { AuthHandler.shared().userId }.getOrDefault("")
}
