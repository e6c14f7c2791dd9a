package com.seldaro.core.feature.admindashboard.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Long-lived authenticated WebSocket for live admin dashboard updates.
 *
 * Connects to `<server>/api/admin/ws?token=<token>` (http(s) rewritten to ws(s)),
 * streams parsed [AdminLiveEvent]s with exponential-backoff auto-reconnect.
 *
 * [stream] is a cold `Flow<AdminLiveEvent>` — the WebSocket connection opens
 * when collection begins and closes when the collector cancels.
 *
 * If the token is blank no connection is attempted; the loop waits with
 * backoff and retries until the caller cancels.
 */
class AdminDashboardLiveNetwork {

    private val wsJson = Json {
        ignoreUnknownKeys = true
        classDiscriminator = "type"
        coerceInputValues = true
    }

    /**
     * Returns a [Flow] of [AdminLiveEvent]s. Connects with exponential backoff
     * (250 ms → 30 s max). Reset to 250 ms on a successful open. `"connected"`
     * and `"pong"` control frames are silently skipped.
     *
     * Cancel the collector to tear down the connection.
     */
    fun stream(): Flow<AdminLiveEvent> = channelFlow {
        var backoff = MIN_BACKOFF_MS
        while (!isClosedForSend) {
            // A missing provider counts the same as an empty token.
            val token = SeldaroClientConfig.tokenProvider?.invoke().orEmpty()
            if (token.isEmpty()) {
                SeldaroLogger.w(TAG, "no auth token — waiting ${backoff}ms before retry")
            } else {
                // runCatching also catches coroutine cancellation, so the handler rethrows it to
                // end the loop instead of reconnecting.
                runCatching {
                    seldaroClient.webSocket(buildWsUrl(token)) {
                        // Reset only once the socket opens, so the delay after a session that did
                        // connect is always 250 ms.
                        backoff = MIN_BACKOFF_MS
                        for (frame in incoming) {
                            val text = (frame as? Frame.Text)?.readText() ?: continue
                            // Plain substring match on the raw text, checked before decoding, so
                            // any frame containing either quoted word is dropped.
                            if (text.contains("\"connected\"") || text.contains("\"pong\"")) continue
                            // A frame that fails to decode is logged and skipped without closing
                            // the socket.
                            runCatching { wsJson.decodeFromString<AdminLiveEvent>(text) }
                                .onSuccess { trySend(it) }
                                .onFailure {
                                    SeldaroLogger.w(TAG, "frame decode failed (skipped): ${it.message}")
                                }
                        }
                    }
                    SeldaroLogger.w(TAG, "ws closed cleanly — reconnecting")
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    SeldaroLogger.w(TAG, "ws connect/loop failed: ${e.message}")
                }
            }
            // Skips the final delay once the collector has gone.
            if (isClosedForSend) break
            delay(backoff)
            // Gives delays of 250, 500, 1000 … 16000 ms, then 32000 is capped to 30000 and stays
            // there.
            backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
        }
    }

    private fun buildWsUrl(token: String): String {
        val httpBase = SeldaroConfig.shared().activeServerAddress.trimEnd('/')
        val wsBase = httpBase
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        return "$wsBase/api/admin/ws?token=$token"
    }

    companion object {
        private const val TAG = "AdminDashboardLiveNetwork"
        private const val MIN_BACKOFF_MS = 250L
        private const val MAX_BACKOFF_MS = 30_000L

        fun shared(): AdminDashboardLiveNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }
}
