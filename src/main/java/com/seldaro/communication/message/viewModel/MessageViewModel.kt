package com.seldaro.communication.message.viewModel

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.communication.app.SeldaroCommunication
import com.seldaro.communication.conversation.repository.ConversationRepository
import com.seldaro.communication.message.handler.MessageHandler
import com.seldaro.communication.message.model.MessageOrdering
import com.seldaro.communication.message.model.PendingMessage
import com.seldaro.communication.message.model.PendingMessageState
import com.seldaro.communication.message.network.DeleteMessageRequest
import com.seldaro.communication.message.network.MessageNetwork
import com.seldaro.communication.message.repository.DatabaseMessageLocalStore
import com.seldaro.communication.message.repository.MessageLocalStore
import com.seldaro.communication.message.repository.MessageRepository
import com.seldaro.communication.realtime.ChatFrames
import com.seldaro.communication.realtime.ChatTime
import com.seldaro.communication.realtime.CommunicationSocket
import com.seldaro.core.app.AppViewModel
import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.chat.message.network.CreateMessageRequest
import com.seldaro.core.feature.chat.message.network.FetchMessageRequest
import com.seldaro.core.feature.chat.message.network.MarkReadRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.media.MediaHandler
import com.seldaro.media.UploadResult
import com.seldaro.media.model.MediaCategory
import com.seldaro.media.model.MediaScope

import io.ktor.util.decodeBase64Bytes

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.mp.KoinPlatform

/**
 * Message ViewModel — holds the messages of the open conversation. Realtime
 * frames arrive through [CommunicationSocket]; sends, fetches, reads and
 * deletes go over REST.
 *
 * ### Offline pending messages
 *
 * Every outbound [CreateMessageRequest] is kept in [pending] until the
 * server confirms it; failed rows are retried when the socket reconnects.
 * [PendingMessage.state] tells the UI whether a row is still sending or
 * has failed.
 *
 * ### Concurrency
 *
 * Stored-message emissions are serialized through one coroutine `Mutex`
 * per view model; the bookkeeping sets are guarded by `stateLock`.
 *
 * Lifecycle:
 * - [onCleared] detaches the reconnect hook it installed on
 *   [CommunicationSocket] and clears the active conversation.
 */
class MessageViewModel : AppViewModel() {

    val repository: MessageRepository = MessageHandler.shared().repository

    // ── Pagination + reconciliation state (all guarded by stateLock) ────────
    private val stateLock = Any()
    private val loadingOlder: MutableSet<String> = linkedSetOf()
    private val exhaustedOlder: MutableSet<String> = linkedSetOf()
    private val refreshing: MutableSet<String> = linkedSetOf()
    private val refreshAgain: MutableSet<String> = linkedSetOf()

    /** Serializes every stored-message emission. */
    private val threadMutex = Mutex()

    /** Dropped / deleted ids (bounded) that merges must never show again. */
    private val droppedIds: LinkedHashSet<String> = linkedSetOf()

    /**
     * Maps message id to the sequence value at its latest confirmation. It shares the counter with
     * nextSequence, so confirmation stamps and fetch issue stamps are directly comparable.
     */
    private val confirmedAt: LinkedHashMap<String, Long> = linkedMapOf()
    private var sequence: Long = 0

    // ── Offline queue ───────────────────────────────────────────────────────
    private val pendingLock = Any()
    /**
     * Insertion order gives oldest-first publishing and oldest-first eviction.
     */
    private val pendingRequests: LinkedHashMap<String, CreateMessageRequest> = linkedMapOf()
    private val pendingStates: HashMap<String, PendingMessageState> = hashMapOf()

    private val _pending = MutableStateFlow<List<PendingMessage>>(emptyList())

    /** Queued and failed outbound messages, oldest first. */
    val pending: StateFlow<List<PendingMessage>> = _pending.asStateFlow()

    /** Injectable clock. */
    internal var clock: Clock = Clock.System

    /** Local message cache. */
    internal var localStore: MessageLocalStore = DatabaseMessageLocalStore()

    /** Conversation currently opened (blank when none). */
    @Volatile
    private var activeConversationId: String = ""

    /**
     * Held as one instance so onCleared can compare by identity and detach only its own hook.
     */
    private val onReconnectedHandler: () -> Unit = { retryPendingMessages() }

    val allMessages: StateFlow<ArrayList<Message>> get() = repository.allMessages
    val message: StateFlow<Message?> get() = repository.message
    val editMessage: StateFlow<Message?> get() = repository.editMessage

    /** Server page size from the communication config, default 50. */
    private fun pageSize(): Int =
        runCatching { SeldaroCommunication.shared().config.messagePageSize }
            .getOrNull()
            ?.takeIf { it > 0 }
            ?: 50

    init {
        // The socket may not be set up yet; without it there is nothing to
        // retry or observe.
        val socket = runCatching { CommunicationSocket.shared() }.getOrNull()
        // The socket holds a single hook, so a view model created later replaces this one.
        socket?.onReconnected = onReconnectedHandler

        // Route realtime frames into this view model for its whole lifetime.
        socket?.let { liveSocket ->
            scope.launch {
                // Collects for the lifetime of scope; each frame is handled in arrival order.
                liveSocket.events.collect { (event, payload) -> onRealtimeFrame(event, payload) }
            }
        }
    }

    // ── AppViewModel overrides ─────────────────────────────────────────────

    override fun onCleared() {
        // Detach the auto-retry hook if it is still ours, then clear the
        // active conversation.
        runCatching { CommunicationSocket.shared() }.getOrNull()?.let { liveSocket ->
            if (liveSocket.onReconnected == onReconnectedHandler) {
                liveSocket.onReconnected = null
            }
        }
        // The id is blank if no conversation was ever retrieved.
        conversationRepository()?.clearActiveConversation(activeConversationId)
        super.onCleared()
    }

    override fun changeSearchQuery(value: String) {
        scope.launch { repository.emitSearchQuery(value) }
        performSearch(value)
    }

    override fun performSearch(value: String) {
        // Case-insensitive match; an empty query matches every row.
        val query = value.lowercase()
        scope.launch {
            // Filters the disk cache of the open conversation together with the list currently
            // emitted, so a shorter or cleared query brings earlier-hidden rows back.
            threadMutex.withLock {
                val tombstones = synchronized(stateLock) { droppedIds.toSet() }
                val merged = linkedMapOf<String, Message>()
                localStore.load(activeConversationId).forEach { merged[it.id] = it }
                repository.allMessages.value.forEach { merged[it.id] = it }
                merged.values
                    .filter { it.id !in tombstones && it.content.lowercase().contains(query) }
                    .sortedWith(MessageOrdering.newestFirst)
                    .let { repository.emitAllMessages(ArrayList(it)) }
            }
        }
    }

    /** Mark/unmark a message as the single selection target for this view model. */
    fun selectMessage(message: Message?) = repository.selectMessage(message)

    /** Set/clear the message being edited. */
    fun editMessage(message: Message?) = repository.setEditMessage(message)

    /** Re-fetch the conversation after a new message arrives for it. */
    fun onNewMessageReceived(conversationId: String) = retrieve(conversationId)

    // ── Send (rest + offline queue) ────────────────────────────────────────

    /**
     * Send a new message. The request is queued in [pending] before the
     * network call so the UI can render the row immediately with a
     * "sending" marker. On success the pending row is dropped and the
     * created [Message] is merged into the repository; on failure the
     * pending row stays in the `failed` state and [callBack] fires with
     * `null`.
     */
    fun create(conversationId: String, content: String, callBack: (Message?) -> Unit) {
        val request = CreateMessageRequest(
            userId = currentUserId(),
            conversationId = conversationId,
            messageId = clock.now().epochSeconds,
            content = content,
            contentType = "TEXT",
            clientMessageId = IdempotencyKey.fresh(),
        )
        // Queued before the network call so the pending row is published first.
        addPending(request)
        SeldaroLogger.d(TAG, "create: queued clientMessageId=${request.clientMessageId} for conversationId=$conversationId")
        scope.launch { send(request, callBack) }
    }

    /** Retry a previously-failed pending send by [clientMessageId]. No-op when absent. */
    fun retry(clientMessageId: String) {
        val request = claimForRetry(clientMessageId) ?: return
        scope.launch { send(request, null) }
    }

    /**
     * POST one queued request, keyed by its `clientMessageId`. On a
     * confirmed create the pending row is dropped and the created [Message]
     * merged into the repository; otherwise the row is marked `failed`.
     *
     * CancellationException is rethrown so cooperative cancellation is
     * never reported as a send failure.
     */
    private suspend fun send(request: CreateMessageRequest, callBack: ((Message?) -> Unit)?) {
        val clientMessageId = request.clientMessageId
        try {
            // The request keeps its clientMessageId, so every retry of it sends the same value.
            MessageNetwork.shared().createMessage(
                request,
                idempotencyKey = clientMessageId,
            ) { response ->
                val created = response?.payload
                if (created != null) {
                    removePending(clientMessageId)
                    scope.launch { confirmSent(request.conversationId, created) }
                } else {
                    // Not confirmed — keep the row visible with a `failed`
                    // marker so the UI can offer retry.
                    markPending(clientMessageId, PendingMessageState.FAILED)
                    SeldaroLogger.w(TAG, "create: not confirmed for clientMessageId=$clientMessageId; it stays pending as FAILED")
                }
                // Fires with null whenever the create was not confirmed.
                callBack?.invoke(created)
            }
        } catch (e: Exception) {
            // Rethrow cancellation explicitly so a cooperative coroutine
            // cancel doesn't silently flip a pending row to "failed".
            if (e is CancellationException) throw e

            // Transport / decode error — same failed-pending treatment.
            markPending(clientMessageId, PendingMessageState.FAILED)
            SeldaroLogger.e(TAG, "Failed to create message", e)
            callBack?.invoke(null)
        }
    }

    /**
     * Merge a confirmed send into the conversation under the thread mutex,
     * then persist it.
     */
    private suspend fun confirmSent(conversationId: String, created: Message) {
        threadMutex.withLock {
            noteConfirmed(listOf(created))
            emitMergedForConversation(conversationId, listOf(created))
        }
        // The disk write happens after the mutex is released, so other emissions are not held up
        // by storage.
        localStore.upsert(listOf(created))
    }

    // ── Media (R2) ──────────────────────────────────────────────────────────

    /**
     * Upload a chat attachment through the shared [MediaHandler] and then
     * send the resulting `fileUrl` as the message content.
     */
    fun sendMedia(
        conversationId: String,
        contentType: String,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        businessId: String = "",
        caption: String = "",
        callBack: (Message?) -> Unit,
    ) {
        val userId = currentUserId()
        // Captured before the upload, so the id reflects when the send was requested, not when the
        // upload finished.
        val messageId = clock.now().epochSeconds

        startLoading()
        SeldaroLogger.d(TAG, "sendMedia: uploading \"$fileName\" ($mimeType) to $conversationId")

        MediaHandler.shared().upload(
            bytes,
            mimeType,
            MediaScope.MESSAGE,
            conversationId,
            MediaCategory.ATTACHMENT,
            conversationId,
            userId,
            businessId,
        ) { result ->
            when (result) {
                is UploadResult.Success -> {
                    val fileUrl = result.mediaFile.fileUrl
                    if (fileUrl.isBlank()) {
                        stopLoading()
                        SeldaroLogger.e(TAG, "sendMedia: empty fileUrl after R2 upload ($conversationId)")
                        callBack(null)
                    } else {
                        createMediaMessage(
                            conversationId = conversationId,
                            contentType = contentType,
                            fileUrl = fileUrl,
                            caption = caption,
                            messageId = messageId,
                            userId = userId,
                            callBack = callBack,
                        )
                    }
                }

                is UploadResult.Error -> {
                    stopLoading()
                    SeldaroLogger.e(TAG, "sendMedia: R2 upload failed ($conversationId): ${result.message}")
                    callBack(null)
                }
            }
        }
    }

    /**
     * @see sendMedia — the base64 form, kept for callers that already hold an
     * encoded payload. It decodes once and hands over to the bytes overload.
     */
    @Deprecated(message = "Pass raw bytes + mimeType from the picker instead of base64")
    fun sendMedia(
        conversationId: String,
        contentType: String,
        fileBase64: String,
        fileName: String,
        businessId: String = "",
        caption: String = "",
        callBack: (Message?) -> Unit,
    ) {
        val bytes = runCatching { fileBase64.decodeBase64Bytes() }.getOrNull()
        // An empty decode result is rejected just like an undecodable one.
        if (bytes == null || bytes.isEmpty()) {
            SeldaroLogger.e(TAG, "sendMedia: could not decode base64 for an attachment")
            callBack(null)
            return
        }
        sendMedia(
            conversationId = conversationId,
            contentType = contentType,
            bytes = bytes,
            mimeType = mimeTypeForFileName(fileName),
            fileName = fileName,
            businessId = businessId,
            caption = caption,
            callBack = callBack,
        )
    }

    /**
     * Build and send the chat message for a just-uploaded media `fileUrl`.
     * A non-blank caption follows the URL on a new line.
     */
    private fun createMediaMessage(
        conversationId: String,
        contentType: String,
        fileUrl: String,
        caption: String,
        messageId: Long,
        userId: String,
        callBack: (Message?) -> Unit,
    ) {
        val content = if (caption.isNotBlank()) "$fileUrl\n$caption" else fileUrl
        val request = CreateMessageRequest(
            userId = userId,
            conversationId = conversationId,
            messageId = messageId,
            content = content,
            contentType = contentType,
            clientMessageId = IdempotencyKey.fresh(),
        )
        // Media sends never enter the pending queue; a failure here is reported only through
        // callBack.
        scope.launch {
            try {
                MessageNetwork.shared().createMessage(request, request.clientMessageId) { response ->
                    stopLoading()
                    val created = response?.payload
                    if (created != null) {
                        scope.launch { confirmSent(conversationId, created) }
                    } else {
                        SeldaroLogger.e(TAG, "sendMedia: media message not confirmed for $conversationId")
                    }
                    callBack(created)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e

                stopLoading()
                SeldaroLogger.e(TAG, "Failed to send media message", e)
                callBack(null)
            }
        }
    }

    /** Infer a MIME type from [fileName]'s extension, defaulting to `image/jpeg`. */
    private fun mimeTypeForFileName(fileName: String): String =
        when (fileName.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "webm" -> "video/webm"
            "pdf" -> "application/pdf"
            else -> "image/jpeg"
        }

    /**
     * Load the newest page of [conversationId]: publish the disk cache,
     * fetch the newest page, merge, persist.
     *
     * [onSettled] fires after the fetch finishes (success or failure).
     */
    fun retrieve(conversationId: String, onSettled: (() -> Unit)? = null) {
        // Set before any merge, because emitMergedForConversation discards rows for anything other
        // than the active conversation.
        activeConversationId = conversationId
        conversationRepository()?.setActiveConversation(conversationId)

        // 1. Instant paint: narrow to the open conversation, publish the
        //    disk cache.
        narrowAllMessagesTo(conversationId)
        loadFromStorage(conversationId)

        // 2. Reconcile with the server's newest page.
        startLoading()
        // Lets loadOlder page again after a fresh open, even if an earlier empty page marked the
        // conversation exhausted.
        synchronized(stateLock) { exhaustedOlder.remove(conversationId) }
        fetchNewestPage(conversationId) { stopLoading(); onSettled?.invoke() }
    }

    /**
     * Fetch the newest page for [conversationId] and merge it; [onDone]
     * runs once the fetch has finished.
     */
    private fun fetchNewestPage(conversationId: String, onDone: () -> Unit) {
        val limit = pageSize()
        // Taken before the request is launched. A row whose confirmation sequence is higher was
        // confirmed while this fetch was in flight, and the authoritative drop in applyNewestPage
        // spares it.
        val issuedAt = nextSequence()
        // An empty cursor and a null messageId request the newest page.
        val request = FetchMessageRequest(currentUserId(), conversationId, "", null, limit)
        scope.launch {
            try {
                val page = MessageNetwork.shared().retrieveAsync(request).getOrThrow().payload
                if (page != null) {
                    applyNewestPage(conversationId, page, limit, authoritative = true, issuedAt = issuedAt)
                } else {
                    SeldaroLogger.e(TAG, "Failed to fetch messages for $conversationId")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e

                SeldaroLogger.e(TAG, "Failed to fetch messages for $conversationId", e)
            } finally {
                // Runs in finally, so it also fires on failure and on cancellation. This lets
                // refresh bookkeeping and the loading indicator always be released.
                onDone()
            }
        }
    }

    /**
     * Reconcile a fetched newest page into the conversation's stored set.
     * An authoritative page drops stored rows inside its coverage that the
     * server no longer returns — unless they were confirmed after the
     * request was issued. Dropped ids are remembered so no later merge
     * revives them, and are removed from the local store as well.
     */
    private suspend fun applyNewestPage(
        conversationId: String,
        page: List<Message>,
        limit: Int,
        authoritative: Boolean,
        issuedAt: Long,
    ) {
        // The drop set is computed and emitted under the mutex, but the disk writes happen after
        // it is released. The removed ids never overlap the page ids, so the upsert and delete
        // below cannot undo each other.
        val removed = threadMutex.withLock {
            val fetchedIds = page.mapTo(hashSetOf()) { it.id }

            // The server returned the row again — the id is no longer dropped.
            synchronized(stateLock) { droppedIds.removeAll(fetchedIds) }

            val dropped: Set<String> = if (!authoritative) {
                emptySet()
            } else {
                // Coverage boundary: the oldest id of a full page; a short
                // page covers everything.
                val cutoff = if (page.size >= limit) page.minOfOrNull { it.messageId } else null

                repository.allMessages.value
                    .filter { it.conversationId == conversationId }
                    .plus(localStore.load(conversationId))
                    .filter { stored ->
                        stored.id !in fetchedIds
                            && (cutoff == null || stored.messageId > cutoff) // inside newest-page coverage
                            && !confirmedSince(stored.id, issuedAt)          // confirmed after this request
                    }
                    .mapTo(linkedSetOf()) { it.id }
            }

            if (dropped.isNotEmpty()) {
                remember(droppedIds, dropped)
                repository.removeMessages(dropped)
            }

            noteConfirmed(page)
            emitMergedForConversation(conversationId, page)
            dropped
        }
        localStore.upsert(page)
        localStore.delete(removed)
    }

    /**
     * Load the next page OLDER than what is loaded for [conversationId].
     * Cursor = oldest loaded message; re-fires are collapsed by the
     * per-conversation in-flight set under the state lock.
     */
    fun loadOlder(conversationId: String) {
        if (conversationId.isBlank()) return
        val loaded = repository.allMessages.value.filter { it.conversationId == conversationId }
        // Nothing loaded means there is no cursor, so there is no older page to ask for.
        val cursor = loaded
            .minWithOrNull(MessageOrdering.serverCursorOrder)
            ?: return

        val claimed = synchronized(stateLock) {
            if (conversationId in loadingOlder || conversationId in exhaustedOlder) false
            else loadingOlder.add(conversationId)
        }
        if (!claimed) return

        // The cursor message's id rides along; a blank id is omitted.
        val request = FetchMessageRequest(
            currentUserId(),
            conversationId,
            "",
            cursor.messageId,
            pageSize(),
            cursor.id.ifBlank { null },
        )
        scope.launch {
            try {
                val page = MessageNetwork.shared().retrieveAsync(request).getOrThrow().payload

                threadMutex.withLock {
                    synchronized(stateLock) {
                        // An empty older page means there is nothing further back. Further
                        // loadOlder calls return early until retrieve clears the mark.
                        if (page.isEmpty()) exhaustedOlder.add(conversationId)
                    }
                    // Older pages are non-authoritative: never drop newer rows.
                    noteConfirmed(page)
                    emitMergedForConversation(conversationId, page)
                    // Unlike the newest-page path, the disk write happens inside the mutex here.
                    localStore.upsert(page)
                }
            } catch (e: Exception) {
                // Rethrow cancellation explicitly: swallowing it would make
                // a coroutine-level cancel look like a genuine paging failure.
                if (e is CancellationException) throw e

                SeldaroLogger.e(TAG, "Failed to load older page for $conversationId", e)
            } finally {
                // The claim is released on every outcome, including cancellation.
                synchronized(stateLock) { loadingOlder.remove(conversationId) }
            }
        }
    }

    /**
     * Mark a conversation read. When [upToMessageId] is supplied the receipt
     * is scoped up to that message; null marks the whole conversation.
     */
    fun markConversationRead(conversationId: String, upToMessageId: Long? = null) {
        if (conversationId.isBlank()) return

        scope.launch {
            try {
                MessageNetwork.shared().markRead(MarkReadRequest(conversationId, upToMessageId)) { ok ->
                    // The unread badge is cleared only once the server accepts the receipt.
                    if (ok) conversationRepository()?.setUnread(conversationId, 0)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e

                SeldaroLogger.e(TAG, "Failed to mark conversation read: $conversationId", e)
            }
        }
    }

    /** Narrow the repository to the rows of [conversationId]. */
    internal fun narrowAllMessagesTo(conversationId: String) {
        val scoped = repository.allMessages.value.filter { it.conversationId == conversationId }
        repository.emitAllMessagesNow(ArrayList(scoped))
    }

    // ── Delete + realtime ──────────────────────────────────────────────────

    /** Delete the message [id] on the server, then drop it locally. */
    fun delete(id: String) {
        scope.launch {
            try {
                var deleted = false
                MessageNetwork.shared().delete(DeleteMessageRequest(id)) { deleted = it != null }
                // Local removal happens only after the server confirms the delete.
                if (deleted) forget(id) else SeldaroLogger.e(TAG, "delete: no answer for message $id")
            } catch (e: Exception) {
                if (e is CancellationException) throw e

                SeldaroLogger.e(TAG, "Failed to delete message $id", e)
            }
        }
    }

    /**
     * Remove one message from every store: emission tombstone first (the
     * in-memory guard), then the cache purge. Shared by local delete and
     * realtime `MESSAGE_DELETED` frames.
     */
    private suspend fun forget(id: String) {
        threadMutex.withLock {
            // The tombstone goes in before removal so that no later merge, such as a page already
            // in flight, can show the row again. The tombstone is lifted only when a newest page
            // returns the id.
            remember(droppedIds, listOf(id))
            repository.removeMessage(id)
            // Clears the selection and edit targets so neither keeps pointing at a deleted row.
            if (repository.message.value?.id == id) repository.selectMessage(null)
            if (repository.editMessage.value?.id == id) repository.setEditMessage(null)
        }
        localStore.delete(listOf(id))
    }

    /**
     * Apply one realtime frame to the live view-model state.
     *
     * - New messages drop the matching pending row and refresh the open
     *   conversation's newest page.
     * - Read receipts patch the affected rows.
     * - Deletes remove the row and persist the purge.
     */
    private suspend fun onRealtimeFrame(event: String, payload: String?) {
        try {
            when (event) {
                "NEW_MESSAGE" -> {
                    val message = ChatFrames.newMessage(ChatFrames.parse(payload))
                    // Our own create resolved — drop the queued pending row.
                    if (message.clientMessageId.isNotBlank()) removePending(message.clientMessageId)
                    // The active conversation is only a fallback for frames
                    // without one; frames for other conversations are ignored.
                    val targetConversation = message.conversationId.ifBlank { activeConversationId }
                    // A frame for another conversation triggers no fetch.
                    if (targetConversation.isNotBlank() && targetConversation == activeConversationId) {
                        requestRefresh(targetConversation)
                    }
                }

                "MESSAGE_READ" -> {
                    applyReadReceipt(ChatFrames.messageRead(ChatFrames.parse(payload)))
                }

                "MESSAGE_DELETED" -> {
                    val deleted = ChatFrames.messageDeleted(ChatFrames.parse(payload))
                    if (deleted.messageId.isNotBlank()) forget(deleted.messageId)
                }
            }
        } catch (e: Exception) {
            // Cancellation still propagates; any other failure is logged.
            if (e is CancellationException) throw e

            // Only the exception class is logged, not its message or the payload.
            SeldaroLogger.e(TAG, "realtime $event handling failed: ${e::class.simpleName}")
        }
    }

    /**
     * Start a newest-page refresh for [conversationId], or flag exactly one
     * follow-up when a refresh is already running.
     */
    private fun requestRefresh(conversationId: String) {
        // At most one refresh runs per conversation, plus at most one follow-up. Three frames
        // arriving during a refresh cause exactly one extra fetch.
        val shouldStart = synchronized(stateLock) {
            if (conversationId in refreshing) {
                refreshAgain.add(conversationId)
                false
            } else {
                refreshing.add(conversationId)
            }
        }
        if (shouldStart) {
            fetchNewestPage(conversationId) { onRefreshDone(conversationId) }
        }
    }

    private fun onRefreshDone(conversationId: String) {
        val again = synchronized(stateLock) {
            if (refreshAgain.remove(conversationId)) true
            else { refreshing.remove(conversationId); false }
        }
        if (again) fetchNewestPage(conversationId) { onRefreshDone(conversationId) }
    }

    /** Mark the rows covered by a receipt frame as read and persist them. */
    private suspend fun applyReadReceipt(frame: ChatFrames.MessageRead) {
        if (frame.conversationId.isBlank() || frame.readerId.isBlank()) return
        // Whitespace is trimmed: " 42 " becomes 42. A blank value means there is no id boundary,
        // and "abc" stops the patch.
        val upTo = frame.upToMessageId.trim().toLongOrNull()
        // A present-but-malformed boundary patches nothing.
        if (upTo == null && frame.upToMessageId.isNotBlank()) return
        val bySentTime = ChatTime.instantOrNull(frame.readTime)
        val patched = mutableListOf<Message>()
        threadMutex.withLock {
            val rewritten = ArrayList<Message>(repository.allMessages.value.size)
            for (existing in repository.allMessages.value) {
                val row = if (isNewlyRead(existing, frame, upTo, bySentTime)) {
                    val updated = existing.copy(
                        isRead = 1,
                        readTime = frame.readTime.ifBlank { existing.readTime },
                    ).preserveBaseExact(existing)
                    patched.add(updated)
                    updated
                } else {
                    existing
                }
                rewritten.add(row)
            }
            // Emits only when at least one row changed; row order is kept as it was.
            if (patched.isNotEmpty()) repository.emitAllMessages(rewritten)
        }
        if (patched.isNotEmpty()) localStore.upsert(patched)
    }

    /**
     * Row eligibility for a receipt patch: same conversation, not from the
     * reader, currently unread, and inside the boundary — by message id when
     * one is given, otherwise not created after the read time.
     */
    private fun isNewlyRead(
        row: Message,
        frame: ChatFrames.MessageRead,
        upTo: Long?,
        bySentTime: Instant?,
    ): Boolean {
        if (row.conversationId != frame.conversationId ||
            row.userId == frame.readerId ||
            row.isRead == 1
        ) return false
        if (upTo != null) {
            // The boundary is inclusive: upTo 42 marks the row with messageId 42.
            return row.messageId <= upTo
        }
        if (bySentTime != null) {
            // Fall back to the sent time when the created time does not parse.
            val rowTime = ChatTime.instantOrNull(row.createdAt)
                ?: ChatTime.instantOrNull(row.sentTime)
            // A row newer than the receipt is outside the boundary.
            if (rowTime != null && rowTime > bySentTime) return false
        }
        // With neither an id boundary nor a parsable read time, every unread row from other users
        // in the conversation is patched. A row whose own time does not parse is also treated as
        // read.
        return true
    }

    /**
     * On socket reconnect, drop pending requests of other users and resend
     * the failed ones of the current user.
     *
     * Each replayed send reuses its original `clientMessageId`.
     */
    private fun retryPendingMessages() {
        val userId = currentUserId()
        // Under the lock: purge other users' entries, then take the failed
        // ones and flip them to SENDING before they are resent.
        val replay = synchronized(pendingLock) {
            // Entries queued under another user id are discarded rather than resent under the
            // current session.
            pendingRequests.filter { it.value.userId != userId }.keys.forEach { clientMessageId ->
                pendingRequests.remove(clientMessageId)
                pendingStates.remove(clientMessageId)
            }

            val retryable = pendingRequests
                .filter { pendingStates[it.key] == PendingMessageState.FAILED }
                .values
                .toList()
            // Flipping to SENDING under the lock means a concurrent retry() sees a non-FAILED
            // state and skips it, so a request is not resent twice.
            retryable.forEach { request -> pendingStates[request.clientMessageId] = PendingMessageState.SENDING }
            publishPendingLocked()
            retryable
        }
        if (replay.isNotEmpty()) {
            SeldaroLogger.d(TAG, "retryPendingMessages: retrying ${replay.size} pending message(s)")
        }
        replay.forEach { scope.launch { send(it, null) } }
    }

    // ── Pending bookkeeping (under [pendingLock]) ──────────────────────────

    private fun addPending(request: CreateMessageRequest) = synchronized(pendingLock) {
        pendingRequests[request.clientMessageId] = request
        pendingStates[request.clientMessageId] = PendingMessageState.SENDING

        // Over the limit: evict the oldest failed entry, else the oldest one.
        while (pendingRequests.size > MAX_PENDING_MESSAGES) {
            val evicted = pendingRequests.keys.firstOrNull { pendingStates[it] == PendingMessageState.FAILED }
                ?: pendingRequests.keys.first()
            pendingRequests.remove(evicted)
            pendingStates.remove(evicted)
        }
        publishPendingLocked()
    }

    private fun removePending(clientMessageId: String) = synchronized(pendingLock) {
        // Publishes only when a row was actually removed. A realtime echo followed by the REST
        // confirmation removes the row once.
        if (pendingRequests.remove(clientMessageId) != null) {
            pendingStates.remove(clientMessageId)
            publishPendingLocked()
        }
    }

    private fun markPending(clientMessageId: String, state: PendingMessageState) = synchronized(pendingLock) {
        // Ignores ids that are no longer queued, so a late failure for a confirmed or evicted row
        // does not bring it back.
        if (clientMessageId in pendingRequests) {
            pendingStates[clientMessageId] = state
            publishPendingLocked()
        }
    }

    /**
     * Claim a failed request for retry under one lock: stale entries
     * (wrong user) are purged, missing/in-flight entries are ignored, and
     * the claimed request flips to SENDING before the send launches.
     */
    private fun claimForRetry(clientMessageId: String): CreateMessageRequest? {
        val userId = currentUserId()
        return synchronized(pendingLock) {
            val request = pendingRequests[clientMessageId] ?: return@synchronized null
            if (request.userId != userId) {
                pendingRequests.remove(clientMessageId)
                pendingStates.remove(clientMessageId)
                publishPendingLocked()
                return@synchronized null
            }
            // SENDING rows are in flight and are not claimed again.
            if (pendingStates[clientMessageId] != PendingMessageState.FAILED) {
                return@synchronized null
            }
            pendingStates[clientMessageId] = PendingMessageState.SENDING
            publishPendingLocked()
            request
        }
    }

    /**
     * Callers must hold pendingLock. A missing state is shown as SENDING.
     */
    private fun publishPendingLocked() {
        _pending.value = pendingRequests.map { (clientMessageId, request) ->
            PendingMessage(
                clientMessageId = clientMessageId,
                conversationId = request.conversationId,
                content = request.content,
                contentType = request.contentType,
                state = pendingStates[clientMessageId] ?: PendingMessageState.SENDING,
            )
        }
    }

    // ── Cache merge ────────────────────────────────────────────────────────

    /** Fill the conversation's in-memory list from the local store. */
    private fun loadFromStorage(conversationId: String) {
        scope.launch {
            try {
                threadMutex.withLock {
                    val persisted = localStore.load(conversationId)
                    emitMergedForConversation(conversationId, persisted)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "Failed to load messages from storage", e)
            }
        }
    }

    /**
     * The one emission seam for stored messages: merge the conversation's
     * current in-memory rows with [incoming], minus dropped ids, sort
     * newest first and emit. Ignored while another conversation is open.
     */
    internal suspend fun emitMergedForConversation(conversationId: String, incoming: List<Message>) {
        val active = activeConversationId
        // A blank active id accepts any conversation. Otherwise, results for a conversation that
        // is no longer open are discarded.
        if (active.isNotBlank() && active != conversationId) return
        // Snapshot under stateLock. stateLock is a plain monitor and is never held across a
        // suspension. Wherever both are taken, threadMutex is acquired first.
        val tombstones = synchronized(stateLock) { droppedIds.toSet() }
        val merged = linkedMapOf<String, Message>()
        repository.allMessages.value
            .filter { it.conversationId == conversationId }
            .forEach { merged[it.id] = it }
        // For a shared id, the incoming row replaces the in-memory one. Incoming rows with a blank
        // conversationId are kept as part of this conversation.
        incoming
            .filter { it.conversationId.isBlank() || it.conversationId == conversationId }
            .forEach { merged[it.id] = it }
        repository.emitAllMessages(
            ArrayList(
                merged.values
                    .filter { it.id !in tombstones }
                    .sortedWith(MessageOrdering.newestFirst),
            ),
        )
    }

    /** Current user id via AuthHandler, or blank when it is unavailable. */
    private fun currentUserId(): String = runCatching { AuthHandler.shared().userId }.getOrDefault("")

    /** Koin-resolved conversation repository, or null when it cannot be resolved. */
    private fun conversationRepository(): ConversationRepository? = runCatching {
        KoinPlatform.getKoin().get<ConversationRepository>()
    }.getOrNull()

    private fun nextSequence(): Long = synchronized(stateLock) {
        sequence += 1
        sequence
    }

    private fun noteConfirmed(rows: List<Message>) = synchronized(stateLock) {
        for (row in rows) {
            confirmedAt.remove(row.id)
            // Removing before re-inserting moves the id to the end of the map. Eviction below then
            // discards the least recently confirmed ids first, keeping at most MAX_TRACKED_IDS
            // (500).
            confirmedAt[row.id] = ++sequence
        }
        while (confirmedAt.size > MAX_TRACKED_IDS) {
            confirmedAt.remove(confirmedAt.keys.first())
        }
    }

    /**
     * An id that was never confirmed, or was evicted, reads as 0. issuedAt is always at least 1,
     * so such a row never counts as confirmed since.
     */
    private fun confirmedSince(id: String, issuedAt: Long): Boolean = synchronized(stateLock) {
        (confirmedAt[id] ?: 0L) > issuedAt
    }

    private fun remember(ids: LinkedHashSet<String>, added: Collection<String>) {
        synchronized(stateLock) {
            ids.addAll(added)
            // The oldest tombstone is evicted first. Past 500 remembered ids, the earliest dropped
            // id is no longer filtered out of merges.
            while (ids.size > MAX_TRACKED_IDS) ids.remove(ids.first())
        }
    }

    companion object {
        private const val TAG = "MessageViewModel"
        private const val MAX_PENDING_MESSAGES = 100
        private const val MAX_TRACKED_IDS = 500
    }
}
