package com.seldaro.core.network.socket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/**
 * Runs inside the webSocket block. Only the caller that wins the CAS on settled runs onOpen, so
 * onOpen runs at most once per dial.
 */
internal suspend fun dialOpenGate(
    settled: AtomicBoolean,
    dialWatchdog: Job,
    onOpen: suspend (DefaultClientWebSocketSession) -> Unit,
    session: DefaultClientWebSocketSession,
) {
    if (settled.compareAndSet(false, true)) {
        // Open side: first to claim settles the dial. Tearing the watchdog
        // down now means it can't fire after the socket has opened.
        dialWatchdog.cancel()
        onOpen(session)
    }
    // else: the dial watchdog already claimed this attempt, so just return.
}
