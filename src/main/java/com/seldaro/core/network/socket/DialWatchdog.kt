package com.seldaro.core.network.socket

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

internal suspend fun dialWatchdog(
    client: SeldaroSocketClient,
    settled: AtomicBoolean,
) {
    // delay is cancellable, so a watchdog cancelled before the deadline never reaches the CAS and
    // never throws.
    delay(client.dialTimeoutMs)
    // Watchdog: CAS-claim the dial and fail it. If the open side already
    // claimed, this is a no-op (the established session is untouched).
    if (settled.compareAndSet(false, true)) {
        throw SeldaroSocketClient.SessionLostException("WebSocket dial timed out after ${client.dialTimeoutMs}ms")
    }
}
