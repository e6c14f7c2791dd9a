/*
 * Keeps one coroutine subscribed to an SSE stream and calls PlatformService.refresh for the given
 * app whenever an event named PLATFORM_PROFILE_UPDATED arrives. When the stream ends or fails, the
 * loop waits using capped exponential backoff plus jitter, then subscribes again with the last
 * seen event id. start and stop share the job field, and start cancels any earlier job first.
 */
package com.seldaro.core.feature.platform.registry

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.sse.SseClient
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Subscribes to an SSE stream and re-polls the platform profile whenever the server
 * announces a `PLATFORM_PROFILE_UPDATED` event. Reconnects automatically
 * with capped exponential backoff + jitter on disconnect.
 */
class PlatformProfileInvalidationSubscriber(
    private val sseUrl: String,
    private val sseClient: SseClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
) {
    private var job: Job? = null

    fun start(appId: String) {
        stop()
        job = scope.launch {
            var attempt = 0
            var lastEventId: String? = null
            // Loops until the job is cancelled, so a stream that completes normally also leads to
            // a reconnect.
            while (isActive) {
                try {
                    sseClient.subscribe(sseUrl, lastEventId).collect { event ->
                        attempt = 0
                        // Events without an id keep the earlier id, which is passed back on the
                        // next subscribe.
                        if (!event.id.isNullOrEmpty()) lastEventId = event.id
                        if (event.event == EVENT_NAME) {
                            PlatformService.refresh(appId)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that stop() ends the loop instead of the cancellation being
                    // logged and retried.
                    throw e
                } catch (e: Throwable) {
                    SeldaroLogger.w(TAG, "SSE subscription error for $appId: ${e.message}")
                }
                // Exits here after a cancellation, before logging and scheduling a reconnect.
                currentCoroutineContext().ensureActive()
                // Attempt 0 gives 1000 ms, attempt 3 gives 8000 ms, and attempt 5 gives 32000 ms,
                // capped to 30000 ms; each also gets 0–999 ms of jitter.
                val delayMs = min(MAX_BACKOFF_MS, BASE_BACKOFF_MS shl min(attempt, MAX_SHIFT)) + Random.nextLong(0, 1_000)
                attempt++
                SeldaroLogger.d(TAG, "SSE stream for $appId ended; reconnecting in ${delayMs}ms")
                delay(delayMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    companion object {
        private const val TAG = "PlatformProfileSSE"
        private const val EVENT_NAME = "PLATFORM_PROFILE_UPDATED"
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val MAX_SHIFT = 5
    }
}
