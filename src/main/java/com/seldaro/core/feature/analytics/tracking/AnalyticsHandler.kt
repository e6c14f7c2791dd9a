/*
 * Buffers analytics events in memory and sends them in batches through the shared tracking network
 * client. track stamps each event with the current user, tenant and session, then queues it on a
 * background coroutine. Reaching 20 queued events sends them at once. A loop started at
 * construction also sends every 30 seconds. Every queue access and send happens under one mutex.
 */
package com.seldaro.core.feature.analytics.tracking

import com.seldaro.core.extension.uniqueId
import com.seldaro.core.log.SeldaroLogger
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.mp.KoinPlatform

/**
 * Collects [track] calls and flushes them in batches.
 *
 * Thread-safe via a [kotlinx.coroutines.sync.Mutex].
 */
class AnalyticsHandler {

    var userId: String = ""
    var appId: String = ""
    var platform: String = ""
    var appVersion: String = ""
    val sessionId: String = uniqueId()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    private val queue = mutableListOf<TrackingEvent>()
    private var started = false

    init { startIntervalFlush() }

    /** Log a tracking event. Auto-flushes at the threshold. */
    fun track(name: String, props: Map<String, Any?> = emptyMap()) {
        // Null property values are dropped and the rest are stringified, so mapOf("n" to 1, "x" to
        // null) becomes mapOf("n" to "1").
        val event = TrackingEvent(
            name = name,
            props = props.mapNotNull { (k, v) -> v?.let { k to it.toString() } }.toMap(),
            timestamp = Clock.System.now().toEpochMilliseconds(),
            userId = userId,
            sessionId = sessionId,
            appId = appId,
            platform = platform,
            appVersion = appVersion,
        )
        // Queuing is asynchronous, so the event may not be in the queue yet when track returns.
        scope.launch {
            mutex.withLock {
                queue.add(event)
                if (queue.size >= FLUSH_THRESHOLD) flushLocked()
            }
        }
    }

    /** Force a flush. */
    fun flush() {
        scope.launch { mutex.withLock { flushLocked() } }
    }

    /** Called when the active tenant changes. */
    fun notifyTenantSwitch(newAppId: String) {
        // This only launches the flush, so events already queued keep the old user and tenant that
        // track copied into them.
        flush()
        userId = ""
        appId = newAppId
    }

    // Interval flush

    private fun startIntervalFlush() {
        if (started) return
        started = true
        scope.launch {
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                mutex.withLock { flushLocked() }
            }
        }
    }

    /**
     * The caller must hold the mutex. The queue is cleared before sending, so a failed or null
     * response drops the batch instead of re-queuing it.
     */
    private suspend fun flushLocked() {
        if (queue.isEmpty()) return
        val batch = TrackingBatch(queue.toList())
        queue.clear()
        val response = TrackingNetwork.shared().sendAsync(batch)
        if (response?.success != true) {
            SeldaroLogger.w("AnalyticsHandler", "Flush failed; dropping ${batch.events.size} events")
        }
    }

    companion object {
        const val FLUSH_THRESHOLD: Int = 20
        const val FLUSH_INTERVAL_MS: Long = 30_000L

        fun shared(): AnalyticsHandler = KoinPlatform.getKoin().get<AnalyticsHandler>()
    }
}
