package com.seldaro.core.network.socket

import io.ktor.http.encodeURLParameter
import kotlin.random.Random
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.native_.SocketClient
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.socket.model.SocketEvent
import com.seldaro.core.network.socket.model.SocketJoinRoom
import com.seldaro.core.network.socket.model.SocketPayload
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

/** Floor for the jitter lower bound. */
const val MIN_RECONNECT_DELAY_MS = 250L

/** First delay is [baseDelayMs]; each retry doubles (base 1s: 1s, 2s, 4s... capped). */
fun computeReconnectDelay(attempt: Int, baseDelayMs: Long = 1000L, maxDelayMs: Long = 30000L): Long {
    // Capping the shift at 30 bounds the doubling. With the defaults, attempt 5 gives 32000, which
    // is capped to 30000.
    val exponent = attempt.coerceAtMost(30)
    val backoff = baseDelayMs * (1L shl exponent)
    return minOf(backoff, maxDelayMs)
}

/**
 * Full-jitter delay: uniform between a small floor and the capped backoff.
 */
fun jitteredReconnectDelay(
    attempt: Int,
    baseDelayMs: Long = 1000L,
    maxDelayMs: Long = 30000L,
    random: Random = Random.Default,
): Long {
    val capped = computeReconnectDelay(attempt, baseDelayMs, maxDelayMs)
    val floor = minOf(MIN_RECONNECT_DELAY_MS, capped)
    // When the capped delay is at or below the 250 ms floor, it is returned without jitter.
    if (capped <= floor) return capped
    // nextLong's bound is exclusive, so the +1 lets capped itself be drawn. A capped delay of 4000
    // gives 250..4000.
    return floor + random.nextLong(capped - floor + 1)
}

/**
 * Builds the gateway connect URL: normalises the path to `/ws/connect` and
 * appends the URL-encoded query parameters, skipping blank optional ones.
 */
fun buildSocketConnectUrl(
    baseEndpoint: String,
    token: String,
    deviceId: String,
    appId: String,
    businessId: String? = null,
    platform: String? = null,
    appType: String? = null,
): String {
    val trimmed = baseEndpoint.trimEnd('/')
    val wsUrl = when {
        trimmed.endsWith("/ws/connect") -> trimmed
        trimmed.endsWith("/ws") -> "$trimmed/connect"
        else -> "$trimmed/ws/connect"
    }
    val params = buildList {
        // Token and deviceId are always sent, even when blank. Only the other parameters are
        // dropped when blank.
        add("token" to token)
        add("deviceId" to deviceId)
        if (appId.isNotBlank()) add("appId" to appId)
        if (!businessId.isNullOrBlank()) add("businessId" to businessId)
        if (!platform.isNullOrBlank()) add("platform" to platform)
        if (!appType.isNullOrBlank()) add("appType" to appType)
    }
    val query = params.joinToString("&") { (k, v) ->
        "${k.encodeURLParameter()}=${v.encodeURLParameter()}"
    }
    return "$wsUrl?$query"
}

/**
 * Live realtime connection over Ktor WebSockets.
 *
 * Each attempt resolves a token through [SeldaroClientConfig.tokenProvider]
 * (no token ends the loop), opens the socket, then reads inbound frames,
 * pumps outbound frames and sends heartbeats concurrently. A dropped
 * session is retried with jittered, capped backoff until [disconnect]
 * is called.
 */
class SeldaroSocketClient(
    private val heartbeatIntervalMs: Long = 25_000L,
    private val pingTimeoutMs: Long = 60_000L,
    internal val dialTimeoutMs: Long = 15_000L,
    private val baseDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 30_000L,
    /**
     * Awaited immediately before every outbound frame is written to the
     * live session.
     */
    private val beforeFrameWrite: suspend (String) -> Unit = { },
) : ISeldaroSocketClient {

    @Volatile
    override var clientConnected: Boolean = false

    /** Whether a session has been established before; used to detect reconnects. */
    @Volatile
    private var hadEstablishedSession: Boolean = false

    override var onRawEvent: ((String) -> Unit)? = null
    override var onNewMessage: () -> Unit = {}

    /** Invoked after a *re*-established session (2nd+). */
    override var onReconnected: (() -> Unit)? = null

    override var deviceId: String = ""

    /** Shared app [Json]. */
    val json: Json = AppJson.json

    /** Encoder for outbound socket frames; always emits default values. */
    private val socketJson: Json = Json(json) { encodeDefaults = true }

    /** Cached ping frame — encoded once, reused for every heartbeat. */
    private val pingFrame = socketJson.encodeToString(
        SocketPayload.serializer(),
        SocketPayload(SocketEvent.PING.value),
    )

    /** Stable fallback identifier when the host hasn't provided one. */
    private val fallbackDeviceId: String by lazy { uniqueId() }

    private val _connectionState =
        MutableStateFlow(SocketConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<SocketConnectionState> =
        _connectionState.asStateFlow()

    /** Serializes one-shot lifecycle starts so concurrent callers share one loop. */
    private val connectMutex = Mutex()

    /** Serializes externally visible state and identifies the latest session. */
    private val stateMutex = Mutex()

    private val exceptionHandler: CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e("Socket", "Uncaught socket coroutine failure", throwable)
        }

    // Uncaught failures in socket coroutines are logged by the handler rather than rethrown.
    private val scope: CoroutineScope = SeldaroScope.create(exceptionHandler)

    /** Offline-first FIFO queue, replayed by [pumpOutbound] on every session. */
    val offlineQueue = OutboundSocketQueue()

    private val liveSession = AtomicReference<LiveSession?>(null)
    private val connectionJob = AtomicReference<Job?>(null)

    /** Bumped by [disconnect] so pending starts from before it are dropped. */
    private val epoch = AtomicLong(0L)

    /** Set while reconnects are suppressed. */
    private val stopped = AtomicBoolean(false)

    private val clockOrigin = TimeSource.Monotonic.markNow()

    /** The Ktor engine backing this client, opened lazily on first use. */
    private val clientRef = AtomicReference<HttpClient?>(null)

    /** The Ktor engine, lazily opened on first use and reused until released. */
    val client: HttpClient
        get() {
            var opened: HttpClient
            while (true) {
                clientRef.get()?.let { return it }
                check(!closed.get()) { "SeldaroSocketClient is closed" }
                opened = SocketClient.client()
                // If another caller's engine won the race, this one is closed and the loop returns
                // the winner, so at most one engine stays in clientRef.
                if (clientRef.compareAndSet(null, opened)) break
                opened.close()
            }
            // close() may have run between the fast-path check and the
            // CAS — its clientRef.getAndSet(null) would have missed this
            // instance, so close it rather than leak it.
            if (closed.get()) {
                // Clear clientRef only while it still holds this instance, so a newer engine
                // stored by another caller is left alone.
                clientRef.compareAndSet(opened, null)
                opened.close()
                check(false) { "SeldaroSocketClient is closed" }
            }
            return opened
        }

    /**
     * Teardown latch for close(). Ensures no late-dying socket coroutine
     * (in-flight send, blocked receive) goes on to lazily re-open
     * [clientRef] after the owner closed the engine.
     */
    private val closed = AtomicBoolean(false)

    /** Alias for [ensureConnected]. */
    override fun setup() = ensureConnected()

    /** Starts the connection loop in the background unless a [disconnect] intervenes. */
    override fun ensureConnected() {
        // The epoch is read on the caller's thread, not inside the coroutine, so a disconnect
        // between this call and the launch cancels the pending start.
        val requestedEpoch = epoch.get()
        scope.launch { startIfCurrent(requestedEpoch) }
    }

    /**
     * Offline-first send. With a live session the frame goes to its outbox;
     * otherwise it is queued, a connect is requested, and the frame is
     * replayed once a session is up.
     */
    override fun sendEvent(data: SocketPayload) {
        sendRaw(socketJson.encodeToString(SocketPayload.serializer(), data))
    }

    /** Offline-first raw frame send. See [sendEvent]. */
    override fun sendRaw(text: String) {
        val entry = offlineQueue.newEntry(text)
        val session = liveSession.get()
        // trySend fails only once a session's outbox is closed. That frame is kept durably and
        // sent by a later session.
        if (session == null || !session.outbox.trySend(entry).isSuccess) {
            offlineQueue.insert(entry)
            // A connect is requested only when no session exists. A session whose outbox is closed
            // is already ending, and the loop reconnects by itself.
            if (session == null && !stopped.get()) ensureConnected()
        }
    }

    override fun joinRoom(id: String) {
        // Without a live session the join is dropped, not queued. The welcome frame triggers it
        // again on the next session.
        val session = liveSession.get() ?: return
        val payload = SocketJoinRoom(deviceId = id)
        val text = socketJson.encodeToString(
            SocketJoinRoom.serializer(),
            payload,
        )
        session.outbox.trySend(offlineQueue.newEntry(text))
    }

    /** Opens the connection loop. Idempotent. */
    override suspend fun start() = startIfCurrent(epoch.get())

    /** Starts a pending lifecycle only while its requester still owns the epoch. */
    private suspend fun startIfCurrent(requestedEpoch: Long) {
        connectMutex.withLock {
            val existingJob = connectionJob.get()
            if (existingJob?.isActive == true || epoch.get() != requestedEpoch) return
            stopped.set(false)
            // Lazy start lets the job be stored in connectionJob before connectionLoop runs.
            // Otherwise its first ownsState check could find a different owner and skip publishing
            // CONNECTING.
            val newJob = scope.launch(start = CoroutineStart.LAZY) {
                connectionLoop()
            }
            // If another job took the slot, or disconnect bumped the epoch meanwhile, the new job
            // is rolled back unstarted and reconnects stay suppressed.
            if (!connectionJob.compareAndSet(existingJob, newJob) ||
                epoch.get() != requestedEpoch
            ) {
                connectionJob.compareAndSet(newJob, null)
                newJob.cancel()
                stopped.set(true)
                return
            }
            newJob.start()
        }
    }

    /**
     * Stops the connection loop, drops the session and releases the engine.
     * Reconnects stay suppressed until the next start.
     */
    override fun disconnect() {
        // The epoch is bumped first so any pending startIfCurrent sees the change and bails.
        epoch.incrementAndGet()
        stopped.set(true)
        connectionJob.getAndSet(null)?.cancel()
        liveSession.getAndSet(null)?.session?.cancel()
        clientConnected = false
        _connectionState.value = SocketConnectionState.DISCONNECTED
        releaseEngine()
        offlineQueue.flush()
        SeldaroLogger.d("Socket", "disconnect() — session torn down, reconnects suppressed")
    }

    /**
     * Permanently dispose this client: cancels the loop and closes the Ktor
     * engine. Call once when the DI graph is torn down. Idempotent.
     */
    fun close() {
        // Closed is latched before disconnect so the client getter refuses to reopen an engine
        // during teardown.
        closed.set(true)
        disconnect()
        // Permanent — a closed client never re-opens its engine.
        scope.cancel()
        // A second release catches an engine opened between disconnect's release and scope
        // cancellation.
        releaseEngine()
    }

    /** Closes and forgets the current Ktor engine, if one was opened. */
    private fun releaseEngine() {
        clientRef.getAndSet(null)?.run {
            close()
            cancel() // Also tear down the engine's own coroutine scope
        }
    }

    /** Retry until disconnect/cancellation. A terminal state requires start(). */
    private suspend fun connectionLoop() {
        val loop = currentCoroutineContext().job
        try {
            var attempt = 0
            while (currentCoroutineContext().isActive && !stopped.get()) {
                val token = fetchToken()
                // Null, blank or a provider failure ends the loop with no retry. Only a later
                // start/ensureConnected tries again.
                if (token.isNullOrBlank()) {
                    SeldaroLogger.w(
                        "Socket",
                        "Skipping realtime connect — no access token (not signed in)",
                    )
                    break
                }
                // The backoff counter resets after a clean or peer-closed session, so only
                // consecutive failures grow the delay.
                if (runAttempt(token, loop)) attempt = 0
                if (stopped.get() || !currentCoroutineContext().isActive) break
                val delayMs = jitteredReconnectDelay(attempt, baseDelayMs, maxDelayMs)
                attempt++
                SeldaroLogger.w("Socket", "Reconnecting in ${delayMs}ms (attempt $attempt, jittered capped backoff, no give-up)")
                delay(delayMs)
                if (!currentCoroutineContext().isActive || stopped.get()) break
            }
        } finally {
            // Runs even on cancellation, because publishLoopState is non-cancellable.
            publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        }
    }

    /**
     * Runs one session. Returns true when it ended cleanly or was closed by
     * the peer, which resets the backoff.
     */
    private suspend fun runAttempt(token: String, loop: Job): Boolean = try {
        runSession(token, loop)
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        true
    } catch (e: CancellationException) {
        // A still-active loop means the cancellation came from inside the attempt, such as the
        // dial timeout's TimeoutCancellationException. It counts as a failed attempt. Only a
        // cancelled loop rethrows.
        if (!currentCoroutineContext().isActive) {
            publishLoopState(loop, SocketConnectionState.DISCONNECTED)
            throw e
        }
        SeldaroLogger.w("Socket", "Session cancelled — reconnecting")
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        false
    } catch (e: SessionLostException) {
        SeldaroLogger.w("Socket", "${e.message} — reconnecting")
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        false
    } catch (e: ClosedReceiveChannelException) {
        SeldaroLogger.d("Socket", "Socket closed by peer (${e.message}) — scheduling reconnect")
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        // A peer close counts as a clean end and resets the backoff.
        true
    } catch (e: Exception) {
        SeldaroLogger.e("Socket", "Socket session failed: ${e.message}", e)
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        false
    } catch (e: Throwable) {
        publishLoopState(loop, SocketConnectionState.DISCONNECTED)
        throw e
    }

    /**
     * Resolve a fresh token through the configured [SeldaroClientConfig.tokenProvider].
     * Resolved *per attempt* (not per loop) so a refreshed token is picked up
     * by the very next reconnect.
     */
    private fun fetchToken(): String? = try {
        SeldaroClientConfig.tokenProvider?.invoke()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A crashing provider is treated exactly like "no token".
        SeldaroLogger.e("Socket", "tokenProvider threw — treating as signed out", e)
        null
    }

    private suspend fun runSession(token: String, loop: Job) {
        currentCoroutineContext().ensureActive()
        publishLoopState(loop, SocketConnectionState.CONNECTING)
        // publishLoopState ignores cancellation, so check again before dialling.
        currentCoroutineContext().ensureActive()
        val socketEndpoint = SeldaroConfig.shared().socketEndpoint
        val url = buildSocketConnectUrl(
            socketEndpoint,
            token,
            deviceId.ifBlank { fallbackDeviceId },
            SeldaroClientConfig.appId,
        )
        dial(client, url) { runEstablished(this, loop) }
    }

    /** Opens a WebSocket session to [url] within [dialTimeoutMs] and runs [onOpen] on it. */
    private suspend fun dial(
        http: HttpClient,
        url: String,
        onOpen: suspend DefaultClientWebSocketSession.() -> Unit,
    ) = coroutineScope {
        // The timeout bounds only the handshake, not the lifetime of the session.
        val session = withTimeout(dialTimeoutMs) { http.webSocketSession(url) }
        session.onOpen()
    }

    /**
     * Runs one established session: publishes it, pumps outbound frames,
     * sends heartbeats and reads inbound frames until the session ends,
     * then tears it down.
     */
    private suspend fun runEstablished(session: DefaultClientWebSocketSession, loop: Job) =
        coroutineScope {
            // The unlimited outbox makes trySend fail only after the channel is cancelled. Silence
            // is measured from the open time until the first frame arrives.
            val live = LiveSession(session, Channel(Channel.UNLIMITED), monotonicNanos())
            // The writer starts before publish so frames sent right after the session becomes
            // visible are drained at once.
            val writer = launch { pumpOutbound(live) }
            try {
                // null: this loop no longer owns the connection state.
                val reconnected = publish(live, loop) ?: return@coroutineScope
                if (reconnected) notifyReconnected()
                val pinger = launch { heartbeat(live) }
                readFrames(live)
                // Reached when incoming closes normally. runSession then returns and the attempt
                // counts as clean.
                pinger.cancel()
            } finally {
                // NonCancellable lets teardown take the mutex and join the writer even while this
                // scope is being cancelled.
                withContext(NonCancellable) { teardown(live, loop, writer) }
            }
        }

    /** Reads incoming frames, forwarding text frames to the host app. */
    internal suspend fun readFrames(live: LiveSession) {
        for (frame in live.session.incoming) {
            // Any frame, not only text, proves the link is alive for the heartbeat.
            live.lastInboundNanos.set(monotonicNanos())
            if (frame is Frame.Text) {
                val text = frame.readText()
                SeldaroLogger.d("Socket", "Received frame (${text.length} chars)")
                // Welcome frame → join the device's room.
                if (text == CONNECTED_MESSAGE) joinRoom(deviceId.ifBlank { fallbackDeviceId })
                // Every text frame is forwarded to the host app.
                onRawEvent?.invoke(text)
                // A plain substring match, so any text frame containing the marker fires
                // onNewMessage.
                if (text.contains(MESSAGE_TYPE_NEW)) onNewMessage()
            }
        }
    }

    internal suspend fun publish(live: LiveSession, loop: Job): Boolean? = stateMutex.withLock {
        // null means this loop was replaced or disconnected, so its session must not become
        // visible.
        if (!ownsState(loop, SocketConnectionState.CONNECTED)) return null
        liveSession.set(live)
        clientConnected = true
        _connectionState.value = SocketConnectionState.CONNECTED
        // Returns the previous flag and then sets it, so this is false for the first session and
        // true for every later one.
        hadEstablishedSession.also { hadEstablishedSession = true }
    }

    internal suspend fun teardown(live: LiveSession, loop: Job, writer: Job) {
        stateMutex.withLock {
            // Compare-and-set so a late teardown of an older session can't clear a newer live
            // session.
            if (liveSession.compareAndSet(live, null)) clientConnected = false
            if (ownsState(loop, SocketConnectionState.DISCONNECTED)) {
                _connectionState.value = SocketConnectionState.DISCONNECTED
            }
        }
        // The writer is joined before the outbox and session are cancelled, so its in-flight frame
        // is requeued first. Once the outbox is cancelled, sendRaw's trySend fails and new frames
        // go to the durable queue.
        writer.cancelAndJoin()
        live.outbox.cancel()
        live.session.cancel()
    }

    private suspend fun publishLoopState(loop: Job, state: SocketConnectionState) =
        withContext(NonCancellable) {
            stateMutex.withLock {
                if (ownsState(loop, state)) _connectionState.value = state
            }
        }

    private fun ownsState(loop: Job, state: SocketConnectionState): Boolean {
        val owner = connectionJob.get()
        return if (state == SocketConnectionState.DISCONNECTED) {
            // DISCONNECTED may be published by an orphaned loop or once no loop is registered.
            // CONNECTING and CONNECTED need the current, active owner.
            owner == null || owner === loop // Orphan teardown may finish after restart.
        } else {
            owner === loop && loop.isActive
        }
    }

    /** Re-sync hook for reconnect. */
    internal fun notifyReconnected() {
        try {
            onReconnected?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("Socket", "onReconnected callback threw", e)
        }
    }

    /**
     * Outbound dispatcher for a single connection.
     *
     * Before each live frame from the per-session outbox is written, frames
     * queued earlier in the durable [OutboundSocketQueue] are replayed in
     * FIFO order (see [replayQueued]). A failed write ends the session with
     * [SessionLostException]; the taken-but-unwritten frame is requeued.
     */
    internal suspend fun pumpOutbound(live: LiveSession) {
        // Item taken out of the channel but not yet written. Re-queued if
        // a write/replay fails so error recovery preserves the FIFO order.
        var inFlight: OutboundSocketQueue.Entry? = null
        try {
            while (true) {
                // Non-blocking poll first so a burst drains without re-suspending.
                if (inFlight == null) inFlight = live.outbox.tryReceive().getOrNull()
                // Flush any durably queued frames BEFORE live writes so an
                // offline→online transition can't reorder around new sends.
                replayQueued(live.session, inFlight?.seq ?: Long.MAX_VALUE)
                val entry = inFlight
                if (entry == null) {
                    // Suspends until a live frame arrives. The next pass replays older queued
                    // frames before writing it.
                    inFlight = live.outbox.receive()
                } else {
                    writeFrame(live.session, entry.text)
                    inFlight = null
                }
            }
        } catch (e: CancellationException) {
            // Normal disconnect/teardown: keep the frame durably queued for
            // the next session and propagate cancellation unchanged.
            inFlight?.let(::requeue)
            throw e
        } catch (e: Exception) {
            inFlight?.let(::requeue)
            throw SessionLostException("Send failed, frames kept queued: ${e.message}", e)
        } catch (e: Throwable) {
            inFlight?.let(::requeue)
            throw e
        }
    }

    /**
     * Writes durably queued frames older than [sentBefore] through [session]
     * in FIFO order, confirming each only after a clean write.
     */
    private suspend fun replayQueued(session: DefaultClientWebSocketSession, sentBefore: Long) {
        while (true) {
            val entry = offlineQueue.peekEntry() ?: return // empty
            // Only frames queued before the pending live frame are replayed here.
            if (entry.seq >= sentBefore) return
            writeFrame(session, entry.text)
            // If the write throws, the entry stays at the head of the queue for the next session.
            offlineQueue.confirm(entry) // acknowledged only after a clean write
        }
    }

    /** Writes one outbound [text] frame through [session], after awaiting [beforeFrameWrite]. */
    private suspend fun writeFrame(session: DefaultClientWebSocketSession, text: String) {
        beforeFrameWrite(text)
        session.send(Frame.Text(text))
    }

    /**
     * Put a taken-but-unwritten [entry] back at the head of the durable
     * queue so it is replayed on the next connection rather than lost.
     */
    internal fun requeue(entry: OutboundSocketQueue.Entry) {
        // Drop ping frames — they're transient.
        if (entry.text == pingFrame) return
        offlineQueue.insert(entry)
    }

    /**
     * Sends a ping every [heartbeatIntervalMs] and throws
     * [SessionLostException] once nothing has been received for
     * [pingTimeoutMs].
     */
    internal suspend fun heartbeat(live: LiveSession): Nothing {
        while (true) {
            delay(heartbeatIntervalMs)
            // With the defaults of 25s and 60s and total silence since open, checks at 25s and 50s
            // send pings, and the 75s check throws. A dead link is detected 60–85s after the last
            // inbound frame.
            val silentNanos = monotonicNanos() - live.lastInboundNanos.get()
            val silentMillis =
                silentNanos.toDuration(DurationUnit.NANOSECONDS).inWholeMilliseconds

            if (silentMillis >= pingTimeoutMs) {
                // No frame (data or pong) inside the timeout — tear down.
                throw SessionLostException(
                    "No data received for ${silentMillis}ms (timeout=$pingTimeoutMs" +
                        "ms), zombie connection torn down",
                )
            }
            // Pings go through the outbox so they are written by the single writer and never
            // interleave with other sends.
            live.outbox.trySend(offlineQueue.newEntry(pingFrame))
        }
    }

    internal fun monotonicNanos(): Long = clockOrigin.elapsedNow().inWholeNanoseconds

    /** The number of active jobs inside the client scope. */
    internal fun activeJobCount(): Int = scope.coroutineContext.job.children.count { it.isActive }

    /**
     * Signals that a session died so the loop reconnects. Extends
     * [Exception] (not [CancellationException]) so [runAttempt] handles it
     * as a session failure.
     */
    internal class SessionLostException(message: String, cause: Throwable? = null) :
        Exception(message, cause)

    /** One authenticated, potentially live WebSocket. */
    internal class LiveSession(
        val session: DefaultClientWebSocketSession,
        val outbox: Channel<OutboundSocketQueue.Entry>,
        openedAtNanos: Long,
    ) {
        /**
         * Atomic because the reader writes it while the heartbeat coroutine reads it.
         */
        val lastInboundNanos = AtomicLong(openedAtNanos)
    }

    companion object {
        /** Process-wide shared instance, resolved from Koin. */
        fun shared(): SeldaroSocketClient =
            SeldaroKoin.koin.get<SeldaroSocketClient>()

        private const val CONNECTED_MESSAGE = "You are connected"
        private const val MESSAGE_TYPE_NEW = "NEW_MESSAGE"
    }
}
