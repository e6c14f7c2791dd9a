package com.seldaro.communication.realtime

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.socket.ISeldaroSocketClient
import com.seldaro.core.network.socket.SeldaroSocketClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Communication Socket Layer.
 *
 * Listens on SeldaroSocketClient and converts raw socket events into named callbacks.
 */
class CommunicationSocket(private val socketClient: ISeldaroSocketClient) {

    constructor() : this(SeldaroSocketClient.shared())

    // MARK: - Callbacks
    var onNewMessage: ((conversationId: String) -> Unit)? = null
    var onTyping: ((conversationId: String, userId: String) -> Unit)? = null
    var onPresenceChanged: ((userId: String, isOnline: Boolean) -> Unit)? = null
    var onMessageRead: ((conversationId: String, messageId: String) -> Unit)? = null
    var onMessageDeleted: ((conversationId: String, messageId: String) -> Unit)? = null
    var onPresence: ((userId: String, isOnline: Boolean, lastSeen: Long?) -> Unit)? = null

    var onCallIncoming: ((callId: String, callerId: String, callType: String) -> Unit)? = null
    var onCallEnded: ((callId: String) -> Unit)? = null
    var onCallParticipantJoined: ((callId: String, userId: String, attendeeBundle: String) -> Unit)? = null
    var onCallDeclined: ((callId: String) -> Unit)? = null
    var onCallParticipantLeft: ((callId: String, userId: String) -> Unit)? = null
    var onCallTrackPublished: ((callId: String, userId: String, attendeeId: String, trackId: String, kind: String) -> Unit)? = null
    var onCallTrackUnpublished: ((callId: String, userId: String, trackId: String) -> Unit)? = null
    var onWebRtcOffer: ((callId: String, sdp: String) -> Unit)? = null
    var onWebRtcAnswer: ((callId: String, sdp: String) -> Unit)? = null
    var onWebRtcIceCandidate: ((callId: String, candidate: String) -> Unit)? = null

    /** Fired when the socket client reports a reconnect. */
    var onReconnected: (() -> Unit)? = null

    // MARK: - Generic event bus
    private val _events = MutableSharedFlow<Pair<String, String?>>(replay = 0, extraBufferCapacity = 64)
    /**
     * Has no replay, so frames emitted before a collector subscribes are not delivered to it.
     */
    val events: SharedFlow<Pair<String, String?>>
        get() = _events

    private var scopeJob: Job = SupervisorJob()
    private var scope = CoroutineScope(scopeJob + Dispatchers.Default)

    private val busLock = Any()
    private val eventBus = mutableMapOf<String, MutableList<(String?) -> Unit>>()
    private var frameChannel = Channel<Pair<String, String?>>(Channel.UNLIMITED)
    private var frameConsumer: Job? = null

    /** One Json instance, reused for every frame. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // MARK: - Lifecycle

    /**
     * Wires the socket client to this router. If handlers are registered on a
     * live scope, the previous session is torn down first.
     */
    fun setup() {
        val empty = synchronized(busLock) { eventBus.isEmpty() }
        // A live scope with registered handlers goes through teardown(), which also clears every
        // on() handler. Register bus handlers after setup(), not before.
        if (scopeJob.isActive && !empty) {
            teardown()
        } else if (!scopeJob.isActive) {
            // The scope was cancelled: create a fresh one.
            scopeJob = SupervisorJob()
            scope = CoroutineScope(scopeJob + Dispatchers.Default)
        }

        socketClient.setup()
        // Route raw frames through the internal router
        socketClient.onRawEvent = { rawText ->
            parseAndRoute(rawText)
        }
        // Wire reconnect callback
        socketClient.onReconnected = {
            onReconnected?.invoke()
        }

        // routeRawEvent also starts the consumer, so this is a no-op if frames arrived first.
        startFrameConsumer()
    }

    private fun startFrameConsumer() {
        synchronized(busLock) {
            // Only one consumer may drain the channel, so frames are processed strictly in arrival
            // order.
            if (frameConsumer?.isActive == true) return
            // Capture the current channel and scope, so this consumer stays bound to them even
            // after teardown() swaps in fresh ones.
            val ch = frameChannel
            val s = scope
            frameConsumer = s.launch {
                for ((event, rawPayload) in ch) {
                    processFrame(event, rawPayload)
                }
            }
        }
    }

    /**
     * Full teardown — cancels the routing scope, clears the event bus,
     * and creates fresh state for the next setup() session.
     *
     * Safe to call multiple times (idempotent).
     */
    fun teardown() {
        // Cancel the routing scope, which also stops the frame consumer.
        scopeJob.cancel()
        frameChannel.close()
        // Clearing this lets the next startFrameConsumer launch a new consumer on the new channel.
        // Frames still queued in the closed channel are dropped.
        frameConsumer = null
        // Clear the event bus.
        synchronized(busLock) { eventBus.clear() }
        // Unwire the socket client.
        socketClient.onRawEvent = null
        socketClient.onReconnected = null
        // Fresh scope and frame channel for the next session.
        scopeJob = SupervisorJob()
        scope = CoroutineScope(scopeJob + Dispatchers.Default)
        frameChannel = Channel(Channel.UNLIMITED)
    }

    /**
     * Full teardown + disconnect — calls teardown() then disconnects
     * the underlying transport.
     */
    fun shutdown() {
        // Unwire before disconnecting so nothing the transport reports during disconnect reaches
        // callbacks.
        teardown()
        socketClient.disconnect()
    }

    /**
     * Text that is not a JSON object, or whose "event" is not a primitive, falls to the substring
     * checks below. A JSON object without "event" is dropped.
     */
    private fun parseAndRoute(rawText: String) {
        try {
            val root = json.parseToJsonElement(rawText).jsonObject
            val event = root["event"]?.jsonPrimitive?.content ?: return
            // Keep the payload as a JSON string for downstream decode.
            val payload = root["payload"]?.toString()
            routeRawEvent(event, payload)
        } catch (e: Exception) {
            // Rethrow so coroutine cancellation still propagates instead of being logged as a bad
            // frame.
            if (e is CancellationException) throw e
            SeldaroLogger.w("CommunicationSocket", "parseAndRoute: non-JSON frame, falling back to string match")
            // The first match wins, so a frame containing both NEW_MESSAGE and CALL_INCOMING
            // routes as NEW_MESSAGE. The raw text is passed on but won't parse, so the typed
            // handlers get "" fields.
            when {
                rawText.contains("NEW_MESSAGE") -> routeRawEvent("NEW_MESSAGE", null)
                rawText.contains("CALL_INCOMING") -> routeRawEvent("CALL_INCOMING", rawText)
                rawText.contains("WEBRTC_OFFER") -> routeRawEvent("WEBRTC_OFFER", rawText)
                rawText.contains("WEBRTC_ANSWER") -> routeRawEvent("WEBRTC_ANSWER", rawText)
                rawText.contains("WEBRTC_ICE_CANDIDATE") -> routeRawEvent("WEBRTC_ICE_CANDIDATE", rawText)
                else -> {}
            }
        }
    }

    // MARK: - Chat Actions

    fun joinConversation(conversationId: String) {
        socketClient.joinRoom(conversationId)
    }

    fun emitTyping(conversationId: String, isTyping: Boolean) {
        // A blank conversation id sends nothing.
        if (conversationId.isBlank()) return
        emit(if (isTyping) "TYPING" else "TYPING_STOPPED", JsonPrimitive(conversationId).toString())
    }

    // MARK: - Generic Event Bus

    fun on(event: String, handler: (String?) -> Unit) {
        synchronized(busLock) {
            eventBus.getOrPut(event) { mutableListOf() }.add(handler)
        }
    }

    /** Remove all handlers for an event. */
    fun off(event: String) {
        synchronized(busLock) { eventBus.remove(event) }
    }

    internal fun buildEmitFrame(event: String, payload: String? = null): String {
        val outbound = buildJsonObject {
            put("event", event)
            if (payload != null) {
                // Try to parse payload as JSON; fall back to string primitive
                val payloadElement = try {
                    json.parseToJsonElement(payload)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    JsonPrimitive(payload)
                }
                put("payload", payloadElement)
            }
        }
        return json.encodeToString(JsonObject.serializer(), outbound)
    }

    fun emit(event: String, payload: String? = null) {
        val text = buildEmitFrame(event, payload)
        socketClient.sendRaw(text)
    }

    // MARK: - Call Actions

    fun sendSignal(event: String, callId: String, data: String) {
        // These keys must match what processFrame reads. sendSignal("WEBRTC_OFFER", "c1", sdp)
        // sends {"event":"WEBRTC_OFFER","payload":{"callId":"c1","sdp":sdp}}.
        val key = if (event == "WEBRTC_ICE_CANDIDATE") "candidate" else "sdp"
        val payload = buildJsonObject { put("callId", callId); put(key, data) }
        emit(event, json.encodeToString(JsonObject.serializer(), payload))
    }

    // MARK: - Internal Routing

    /**
     * Entry point for tests and `parseAndRoute`. Enqueues the event on
     * a serial channel so typed-handler + bus-handler work runs one frame at
     * a time.
     */
    internal fun routeRawEvent(event: String, rawPayload: String?) {
        // Frames routed before setup(), for example from tests, still get a consumer.
        startFrameConsumer()
        // The channel is UNLIMITED, so a burst of frames queues here rather than blocking the
        // socket thread.
        frameChannel.trySend(event to rawPayload)
    }

    /** Process a single frame; called only by the serial frame consumer. */
    private suspend fun processFrame(event: String, rawPayload: String?) {
        // Broadcast the raw frame to `events` observers first.
        _events.emit(event to rawPayload)

        val p = try {
            // A missing, invalid or non-object payload gives null, and str() then returns "" for
            // every key.
            rawPayload?.let { json.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            null
        }

        // Callbacks run on the consumer's Dispatchers.Default coroutine, not the socket or main
        // thread. A throwing callback is logged, and the bus handlers still run.
        try {
            when (event) {
                "NEW_MESSAGE" -> {
                    onNewMessage?.invoke(p.str("conversationId"))
                }
                "TYPING" -> {
                    onTyping?.invoke(p.str("conversationId"), p.str("userId"))
                }
                "PRESENCE_ONLINE", "PRESENCE_OFFLINE" -> {
                    // PRESENCE_OFFLINE and PRESENCE_ONLINE share this branch; only the event name
                    // sets isOnline.
                    val presence = ChatFrames.presence(p, isOnline = event == "PRESENCE_ONLINE")
                    onPresenceChanged?.invoke(presence.userId, presence.isOnline)
                    onPresence?.invoke(presence.userId, presence.isOnline, presence.lastSeen)
                }
                "MESSAGE_READ" -> {
                    val read = ChatFrames.messageRead(p)
                    onMessageRead?.invoke(read.conversationId, read.upToMessageId)
                }
                "MESSAGE_DELETED" -> {
                    val deleted = ChatFrames.messageDeleted(p)
                    onMessageDeleted?.invoke(deleted.conversationId, deleted.messageId)
                }
                "CALL_INCOMING" -> {
                    onCallIncoming?.invoke(p.str("callId"), p.str("callerId"), p.strOr("callType", "AUDIO"))
                }
                "CALL_ENDED" -> {
                    onCallEnded?.invoke(p.str("callId"))
                }
                "CALL_PARTICIPANT_JOINED" -> {
                    // The payload's roomId fills the callId argument and participantId fills
                    // userId.
                    onCallParticipantJoined?.invoke(p.str("roomId"), p.str("participantId"), readRemoteSessionId(p))
                }
                "CALL_DECLINED" -> {
                    onCallDeclined?.invoke(p.str("callId"))
                }
                "CALL_PARTICIPANT_LEFT" -> {
                    onCallParticipantLeft?.invoke(p.str("roomId"), p.str("participantId"))
                }
                "CALL_TRACK_PUBLISHED" -> {
                    // The remote session id fills the attendeeId slot; kind defaults to audio.
                    onCallTrackPublished?.invoke(
                        p.str("roomId"), p.str("participantId"), readRemoteSessionId(p),
                        p.str("trackId"), p.strOr("kind", "audio"),
                    )
                }
                "CALL_TRACK_UNPUBLISHED" -> {
                    onCallTrackUnpublished?.invoke(p.str("roomId"), p.str("participantId"), p.str("trackId"))
                }
                "WEBRTC_OFFER" -> {
                    onWebRtcOffer?.invoke(p.str("callId"), p.str("sdp"))
                }
                "WEBRTC_ANSWER" -> {
                    onWebRtcAnswer?.invoke(p.str("callId"), p.str("sdp"))
                }
                "WEBRTC_ICE_CANDIDATE" -> {
                    onWebRtcIceCandidate?.invoke(p.str("callId"), p.str("candidate"))
                }
                else -> {} // event not handled by typed handlers — still reaches `events` flow
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("CommunicationSocket",
                "Typed handler error for $event: ${e::class.simpleName}")
        }

        // Dispatch to any `on(event, handler)` subscribers.
        val handlers = synchronized(busLock) {
            // Copy under the lock and invoke outside it, so a handler may call on() or off()
            // without deadlock or concurrent modification.
            eventBus[event]?.toList()
        }
        handlers?.forEach { h ->
            try { h.invoke(rawPayload) } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("CommunicationSocket", "Event handler error: ${e.message}", e)
            }
        }
    }

    private fun readRemoteSessionId(payload: kotlinx.serialization.json.JsonObject?): String =
        payload?.str("remoteSessionId") ?: ""

    /** Remove a single handler for an event. */
    fun off(event: String, handler: (String?) -> Unit) {
        synchronized(busLock) {
            // Removal matches the same lambda instance, and only its first occurrence. An emptied
            // list is removed so setup() sees an empty bus.
            eventBus[event]?.let { list ->
                list.remove(handler)
                if (list.isEmpty()) eventBus.remove(event)
            }
        }
    }

    /**
     * A JSON null reads as "null". An object or array value throws, and processFrame's catch logs
     * it.
     */
    private fun kotlinx.serialization.json.JsonObject?.str(key: String): String =
        this?.get(key)?.jsonPrimitive?.content ?: ""

    private fun kotlinx.serialization.json.JsonObject?.strOr(key: String, default: String): String =
        this?.get(key)?.jsonPrimitive?.content ?: default

    companion object {
        /** Process-wide accessor — resolves the instance via Koin. */
        fun shared(): CommunicationSocket = SeldaroKoin.get()
    }
}
