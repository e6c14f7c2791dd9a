package com.seldaro.core.network.socket

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.dial(
    http: HttpClient,
    url: String,
    client: SeldaroSocketClient,
    onOpen: suspend (DefaultClientWebSocketSession) -> Unit,
) {
    // The watchdog deadline and the moment the socket opens race via CAS to
    // settle the dial (see dialOpenGate). An attempt settles at most once —
    // either the open wins the race, or the watchdog fires and fails it.
    val settled = AtomicBoolean(false)
    // The watchdog is launched in this scope and races the webSocket call below.
    val watchdog =
        launch {
            dialWatchdog(client, settled)
        }
    try {
        // webSocket suspends until the session block returns. dial therefore returns only after
        // onOpen finishes, or the call throws.
        http.webSocket(url) {
            dialOpenGate(settled, watchdog, onOpen, this)
        }
    } catch (e: Throwable) {
        // The dial failed. Stop the watchdog from firing later, then rethrow.
        watchdog.cancel()
        throw e
    }
    // webSocket returned normally: tear down the watchdog.
    watchdog.cancel()
}
