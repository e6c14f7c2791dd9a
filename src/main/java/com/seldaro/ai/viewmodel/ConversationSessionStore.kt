package com.seldaro.ai.viewmodel

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ConversationImageStore
import com.seldaro.ai.db.ConversationMessageRecord
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.model.ToolCallInfo
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Owns the multi-conversation bookkeeping: the session list, which session is
 * active, and per-session message storage with snapshot save/restore.
 */
class ConversationSessionStore internal constructor(
    /** Local-first persistence: every mutation is mirrored to the database so
     *  conversations survive restarts. Optional (null = heap-only). */
    private val repository: AppDataRepository? = null,
    private val scope: CoroutineScope? = null,
    /** Tenant/workspace stamped onto a new conversation row. Lazy suppliers so
     *  they resolve at create time. */
    private val businessId: () -> String = { "" },
    private val workspaceId: () -> String = { "" },
    /** Persists snapshot images joined to their message id; hydrate() reattaches them. */
    private val imageStore: ConversationImageStore? = null,
) {

    /** True when backed by a persistent repository (vs heap-only, e.g. tests). */
    val persistenceEnabled: Boolean get() = repository != null && scope != null

    private val _sessions = MutableStateFlow<List<ConversationSession>>(emptyList())
    val sessions: StateFlow<List<ConversationSession>> = _sessions.asStateFlow()

    private val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId.asStateFlow()

    val activeId: String? get() = _activeSessionId.value
    val isEmpty: Boolean get() = _sessions.value.isEmpty()
    fun lastSessionId(): String? = _sessions.value.lastOrNull()?.id
    fun titleOf(id: String?): String? = _sessions.value.firstOrNull { it.id == id }?.title

    /** The descriptor for [id], or null when unknown. */
    fun find(id: String?): ConversationSession? = _sessions.value.firstOrNull { it.id == id }

    /** Per-session messages. */
    private val sessionMessages = LinkedHashMap<String, List<AgentMessage>>()
    /** Message ids already mirrored to the database, per session — makes persistence
     *  incremental and idempotent across repeated snapshots. */
    private val persistedIds = LinkedHashMap<String, MutableSet<String>>()

    private var currentLiveSessionId: String? = null   // whose draft is in the live buffer
    private var pendingRestoreId: String? = null       // in-flight restore target

    /** True while a restore has begun and not yet been committed. */
    val isRestoring: Boolean get() = pendingRestoreId != null

    // ── Persistence plumbing ─────────────────────────────────────────────────

    /** Serializes repository writes so persists do not interleave. */
    private val persistMutex = Mutex()

    /**
     * Loads persisted conversations into memory (most-recent-first → chronological
     * session list) and seeds per-session messages + persisted-id bookkeeping.
     */
    suspend fun hydrate() {
        val repo = repository ?: return
        // If listing fails, in-memory state is left untouched.
        val records = runCatching { repo.listConversations() }
            .onFailure { Logger.e("ConversationSessionStore", "hydrate listConversations failed", it) }
            .getOrNull() ?: return
        if (records.isEmpty()) return
        // listConversations is most-recent-first; sessions read chronologically.
        records.reversed().forEach { rec ->
            // Batch-load this session's image parts once; reattach by message id.
            val imagesByMessage = imageStore?.loadForConversation(rec.id).orEmpty()
            val messages = runCatching {
                repo.listConversationMessages(rec.id)
                    .map { it.toAgentMessage(imagesByMessage[it.id].orEmpty()) }
            }.getOrElse { emptyList() }
            sessionMessages[rec.id] = messages
            persistedIds[rec.id] = messages.mapTo(mutableSetOf()) { it.id }
        }
        // Replaces the whole list in chronological order, so lastSessionId returns the most recent
        // conversation.
        _sessions.value = records.reversed().map {
            ConversationSession(
                id = it.id,
                title = it.title,
                createdAt = it.createdAt,
                messageCount = it.messageCount.toInt(),
                privateMode = it.privateMode,
            )
        }
    }

    /** The conversation's private flag; false for an unknown id. */
    fun isPrivate(id: String?): Boolean =
        _sessions.value.firstOrNull { it.id == id }?.privateMode == true

    /** Toggles the per-conversation private flag: reflect in memory and persist. */
    fun setPrivateMode(id: String, enabled: Boolean) {
        // An unknown id changes nothing and writes no row.
        if (_sessions.value.none { it.id == id }) return
        _sessions.value = _sessions.value.map {
            if (it.id == id) it.copy(privateMode = enabled) else it
        }
        persist { it.setConversationPrivateMode(id, enabled, now()) }
    }

    fun snapshot(id: String, messages: List<AgentMessage>) {
        sessionMessages[id] = messages
        // Memory is updated at once; the database write runs later on scope.
        refreshDescriptor(id); persistSnapshot(id, messages)
    }

    fun snapshotActive(messages: List<AgentMessage>) {
        // With no active session the messages are dropped.
        activeId?.let { snapshot(it, messages) }
    }

    fun clearMessagesFor(id: String) {
        sessionMessages[id] = emptyList()
        refreshDescriptor(id)
        // Clearing removes persisted history too so the conversation does not
        // reappear after a restart.
        persist {
            imageStore?.deleteForConversation(id)
            it.clearConversationMessages(id)
            // Forgetting the ids lets later snapshots insert the same message ids again after the
            // rows were deleted.
            persistedIds[id]?.clear()
            it.updateConversationCount(id, 0, now())
        }
    }

    // ── Session lifecycle + active-session routing ────────────────────────────

    /** Create a new session, make it active, and record it as the live-buffer owner. */
    @OptIn(ExperimentalUuidApi::class)
    fun createAndActivate(title: String, now: Long): String {
        val id = Uuid.random().toString()
        sessionMessages[id] = emptyList(); persistedIds[id] = mutableSetOf()
        _sessions.value = _sessions.value + ConversationSession(id, title, now, 0)
        _activeSessionId.value = id
        currentLiveSessionId = id
        // Creating a session drops any restore still in flight.
        pendingRestoreId = null
        // Stamp tenancy at create time.
        val biz = businessId(); val ws = workspaceId()
        persist { it.upsertConversation(id, title, now, now, 0L, biz, ws) }
        return id
    }

    /**
     * First half of a restore: marks [id] as pending and returns its stored
     * messages. The active row and the live-buffer owner change only in
     * [commitRestore].
     */
    fun beginRestore(id: String): List<AgentMessage> {
        pendingRestoreId = id
        // An unknown id gives an empty list, but the id still becomes pending.
        return sessionMessages[id] ?: emptyList()
    }

    fun commitRestore(id: String) {
        _activeSessionId.value = id
        // The live-buffer owner becomes the id given to beginRestore, not this argument; with no
        // restore pending it becomes null, and shouldForwardLive stays false until another create
        // or restore sets it.
        currentLiveSessionId = pendingRestoreId
        pendingRestoreId = null
    }

    /** True when a live event should reach the live buffer: the buffer owner is the
     *  active row and no restore is in flight. */
    fun shouldForwardLive(): Boolean =
        pendingRestoreId == null && currentLiveSessionId == activeId

    fun remove(id: String) {
        sessionMessages.remove(id); persistedIds.remove(id)
        _sessions.value = _sessions.value.filterNot { it.id == id }
        // Image files are deleted along with the conversation row.
        persist {
            imageStore?.deleteForConversation(id)
            it.deleteConversation(id)
        }
    }

    /** Resolves an image's base64 payload, falling back to the image store. */
    suspend fun loadImagePayload(image: MessageImage): String? =
        image.base64 ?: imageStore?.loadPayload(image)

    fun updateSession(updated: ConversationSession) {
        // An unknown id leaves the list unchanged, but the title write is still issued.
        _sessions.value = _sessions.value.map { if (it.id == updated.id) updated else it }
        persist { it.updateConversationTitle(updated.id, updated.title, now()) }
    }

    private fun refreshDescriptor(id: String) {
        // Unknown id gives 0, but the map then matches no row, so nothing changes.
        val count = sessionMessages[id]?.size ?: 0
        _sessions.value = _sessions.value.map { if (it.id == id) it.copy(messageCount = count) else it }
    }

    // ── Fire-and-forget persistence ───────────────────────────────────────────

    private fun persist(block: suspend (AppDataRepository) -> Unit) {
        val repo = repository ?: return
        val s = scope ?: return
        s.launch {
            // Failures are logged and swallowed; callers never see them, and later writes still
            // run.
            persistMutex.withLock { runCatching { block(repo) }.onFailure { Logger.e("ConversationSessionStore", "persist failed", it) } }
        }
    }

    /**
     * Persists the snapshot's new messages + the authoritative count. Derives the
     * turn id locally (the user message's id anchors its turn).
     */
    private fun persistSnapshot(id: String, messages: List<AgentMessage>) {
        // An empty snapshot writes nothing, so the stored count is left as it was; emptying stored
        // history goes through clearMessagesFor.
        if (messages.isEmpty()) return
        persist {
            // persistedIds is read and changed only inside persist blocks, which run one at a time
            // under persistMutex.
            val persisted = persistedIds.getOrPut(id) { mutableSetOf() }
            val turnOf = deriveTurnIds(messages)
            messages.forEachIndexed { idx, m ->
                if (m.id !in persisted) {
                    it.insertConversationMessage(
                        id = m.id,
                        conversationId = id,
                        seq = idx.toLong(),
                        turnId = turnOf[m.id] ?: m.id,
                        role = m.role.name,
                        content = m.content,
                        toolName = m.toolName,
                        toolCallsJson = encodeToolCalls(m.toolCalls),
                        createdAt = m.timestamp.toEpochMilliseconds(),
                    )
                    // Snapshot-path images must survive restarts too.
                    if (m.images.isNotEmpty()) imageStore?.persist(id, m.id, m.images)
                    // An id is marked only after its insert returns, so if an insert throws, the
                    // rest of the block is skipped and the unmarked messages are inserted on the
                    // next snapshot.
                    persisted.add(m.id)
                }
            }
            // The count is written on every non-empty snapshot, even when no message was new, and
            // always equals the snapshot size.
            it.updateConversationCount(id, messages.size.toLong(), now())
        }
    }

    // ── Row -> message ────────────────────────────────────────────────────────

    private fun ConversationMessageRecord.toAgentMessage(images: List<MessageImage>): AgentMessage = AgentMessage(
        id = id,
        role = runCatching { MessageRole.valueOf(role) }.getOrDefault(MessageRole.ASSISTANT),
        content = content,
        toolCalls = decodeToolCalls(toolCallsJson),
        toolName = toolName,
        images = images,
        timestamp = Instant.fromEpochMilliseconds(createdAt),
    )

    /** Persistence-only form of tool calls. */
    @Serializable
    private data class ToolCallDto(
        val id: String,
        val name: String,
        val arguments: Map<String, String>,
        val status: String,
        val result: String?,
    )

    companion object {
        // ignoreUnknownKeys lets rows holding extra fields still decode.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /** Maps each message id to its turn id: the id of the latest user message
         *  (or of the first message, before any user message). */
        private fun deriveTurnIds(messages: List<AgentMessage>): Map<String, String> {
            val turnOf = HashMap<String, String>(messages.size)
            var current = ""
            for (m in messages) {
                // Messages before the first user message anchor on the first message. Example:
                // [assistant a1, user u1, tool t1, user u2] maps to a1→a1, u1→u1, t1→u1, u2→u2.
                if (m.role == MessageRole.USER || current.isEmpty()) current = m.id
                turnOf[m.id] = current
            }
            return turnOf
        }

        private fun encodeToolCalls(calls: List<ToolCallInfo>): String? {
            // No tool calls are stored as null; decodeToolCalls turns null or blank back into an
            // empty list.
            if (calls.isEmpty()) return null
            return runCatching {
                json.encodeToString(
                    calls.map {
                        ToolCallDto(it.id, it.name, it.arguments, it.status.name, it.result)
                    },
                )
            }.getOrNull()
        }

        // Malformed JSON yields an empty list, and an unrecognized status becomes COMPLETED.
        private fun decodeToolCalls(jsonText: String?): List<ToolCallInfo> {
            if (jsonText.isNullOrBlank()) return emptyList()
            return runCatching {
                json.decodeFromString<List<ToolCallDto>>(jsonText).map {
                    ToolCallInfo(
                        id = it.id,
                        name = it.name,
                        arguments = it.arguments,
                        status = runCatching { ToolCallStatus.valueOf(it.status) }
                            .getOrDefault(ToolCallStatus.COMPLETED),
                        result = it.result,
                    )
                }
            }.getOrDefault(emptyList())
        }

        /** Wall-clock ms. */
        fun now(): Long = Clock.System.now().toEpochMilliseconds()
    }
}
