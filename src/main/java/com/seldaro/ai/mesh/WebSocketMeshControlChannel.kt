package com.seldaro.ai.mesh

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import com.seldaro.mesh.wire.parseMeshFrame
import com.seldaro.mesh.wire.toWire
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtMost
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Concrete [MeshControlChannel] over the backend's "/ws/mesh" relay. Opens a WebSocket for the
 * signed-in account, forwards every inbound text frame to [frames], and exposes [send] for
 * outbound frames.
 *
 * Runs its own lifecycle coroutines so it stays connected independently of any server call.
 * Reconnect uses bounded exponential backoff; outbound frames issued while disconnected are queued
 * and sent once a connection is live.
 */
class WebSocketMeshControlChannel(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MeshControlChannel {

    /**
     * With no subscriber, emitted frames are dropped. With a subscriber and a full 256-frame
     * buffer, emit suspends, which pauses reading from the socket.
     */
    private val _frames = MutableSharedFlow<MeshFrame>(extraBufferCapacity = 256)
    // the interface exports a read-only SharedFlow; _frames feeds it internally.
    override val frames: SharedFlow<MeshFrame> = _frames.asSharedFlow()

    // current live session, or null while (re)connecting. The writer waits until it is non-null.
    private val liveSession = MutableStateFlow<DefaultClientWebSocketSession?>(null)

    // Outbound frames pass through a channel so concurrent `send()` calls serialize onto whichever
    // session is live at the moment.
    private val outbound = Channel<String>(capacity = Channel.UNLIMITED)

    private var connectionJob: Job? = null
    private var writerJob: Job? = null
    private var closed = false
    private val startMutex = Mutex()

    override suspend fun connect() {
        startMutex.withLock {
            if (closed) return
            // This is idempotent: a repeat call starts no second loop pair but still waits for the
            // probe below.
            if (connectionJob == null) {
                writerJob = scope.launch { writerLoop() }
                connectionJob = scope.launch { connectionLoop() }
            }
        }
        // Don't block startup on the socket actually opening. Wait briefly (a bounded probe) so a
        // fast connect is caught, but still return if it's slow/failing — the loop keeps
        // reconnecting in the background.
        withTimeoutOrNull(CONNECT_AWAIT_MS) { liveSession.filterNotNull().first() }
    }

    override fun send(event: String, payloadJson: String) {
        if (closed) return
        // On the unlimited channel this only fails once close() has closed it, and that failure is
        // ignored.
        outbound.trySend(MeshFrame(event, payloadJson).toWire())
    }

    override fun close() {
        // The flag is set first so send() and both loops see the shutdown before the channel and
        // scope go away.
        closed = true
        liveSession.value = null
        // Closing the channel ends the writer's for loop even if the writer is not cancelled.
        outbound.close()
        scope.cancel()
    }

    /** Drains [outbound] onto whichever session is live, suspending until one exists. */
    private suspend fun writerLoop() {
        try {
            for (frame in outbound) {
                // The frame is already taken from the queue, so at most one frame waits here for a
                // session.
                val session = liveSession.filterNotNull().first()
                runCatching { session.send(Frame.Text(frame)) }
                    .onFailure {
                        // Session died mid-send; the frame is dropped and the connection loop
                        // reopens the session.
                        Logger.d(TAG, "mesh frame send failed; will retry on reconnect")
                    }
            }
        } catch (e: CancellationException) {
            // scope cancelled; the writer simply stops.
        }
    }

    /** Owns the open→consume→sleep→reconnect cycle, with bounded exponential backoff. */
    private suspend fun connectionLoop() {
        var backoffMs = INITIAL_BACKOFF_MS
        while (scope.isActive && !closed) {
            try {
                serveOneConnection()
                // A normal return also covers the no-token path, so logged-out polling never grows
                // the backoff. A successful connect still waits the 1 s initial backoff before
                // reopening.
                backoffMs = INITIAL_BACKOFF_MS // served a connection; reset the backoff
            } catch (t: Throwable) {
                // Cancellation is rethrown so that close() or scope cancellation ends the loop
                // instead of being logged and retried.
                if (t is CancellationException) throw t
                Logger.d(TAG, "mesh control channel disconnected: ${t.message}")
            }
            liveSession.value = null
            if (closed) return
            delay(backoffMs)
            // The delay doubles after each failure (1, 2, 4, 8, 16 s) and is capped at 30 s from
            // then on.
            backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    private suspend fun serveOneConnection() {
        val token = credentialStorage.get("access_token")
        if (token.isNullOrEmpty()) {
            // No session yet (logged out): idle instead of opening a socket; the connectionLoop
            // re-checks after its normal backoff cycle.
            Logger.d(TAG, "no session token; mesh control channel idle until login")
            delay(NO_TOKEN_RETRY_MS)
            return
        }
        val deviceId = deviceId()
        // Only a lowercase "https" is rewritten to "wss".
        val wsUrl = SeldaroConfig.shared().activeServerAddress.replace("https", "wss", ignoreCase = false) +
            "/ws/mesh?token=$token&deviceId=$deviceId"

        val session = httpClient.webSocketSession(wsUrl)
        liveSession.value = session
        Logger.i(TAG, "mesh control channel connected")
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) {
                    parseMeshFrame(frame.readText())?.let { _frames.emit(it) }
                }
            }
        } finally {
            // The session is cleared before closing so the writer does not pick up a socket that
            // is shutting down.
            liveSession.value = null
            runCatching { session.close() }
        }
    }

    /** This device's stable id, minted once and persisted in credential storage. */
    private fun deviceId(): String {
        // A blank stored id is treated as missing and is overwritten with a fresh one.
        credentialStorage.get(DEVICE_ID_KEY)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = Uuid.random().toString()
        credentialStorage.set(DEVICE_ID_KEY, fresh)
        return fresh
    }

    private companion object {
        const val TAG = "MeshControlChannel"
        const val DEVICE_ID_KEY = "device_id"
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val NO_TOKEN_RETRY_MS = 10_000L
        const val CONNECT_AWAIT_MS = 4_000L
    }
}
