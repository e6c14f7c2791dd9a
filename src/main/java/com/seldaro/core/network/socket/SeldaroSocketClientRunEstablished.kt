/*
 * Runs one established WebSocket session through the client's internal helpers. It publishes a
 * LiveSession, launches the outbound writer and the heartbeat, and reads frames until the session
 * ends. On both the normal and the failing path it then tears the session down under
 * NonCancellable before cancelling the heartbeat.
 */
package com.seldaro.core.network.socket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runEstablished(
    client: SeldaroSocketClient,
    wsSession: DefaultClientWebSocketSession,
    loop: Job,
) {
    // Entries still in the outbox when it is cancelled are handed to requeue, so they go back into
    // the durable queue.
    val live = SeldaroSocketClient.LiveSession(
        session = wsSession,
        outbox = Channel<OutboundSocketQueue.Entry>(
            capacity = Channel.BUFFERED,
            onUndeliveredElement = client::requeue,
        ),
        openedAtNanos = client.monotonicNanos(),
    )
    // Null means this loop lost ownership; returning here launches nothing.
    val reconnected = client.publish(live, loop) ?: return
    val writer = launch { client.pumpOutbound(live) }
    val heartbeat = launch { client.heartbeat(live) }
    try {
        if (reconnected) client.notifyReconnected()
        client.readFrames(live)
    } catch (e: Throwable) {
        // Teardown runs under NonCancellable so it completes even when the scope is cancelled.
        withContext(NonCancellable) { client.teardown(live, loop, writer) }
        heartbeat.cancel()
        throw e
    }
    withContext(NonCancellable) { client.teardown(live, loop, writer) }
    heartbeat.cancel()
}
