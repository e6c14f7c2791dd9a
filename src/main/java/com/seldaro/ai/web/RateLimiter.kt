package com.seldaro.ai.web

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.TimeSource

/**
 * Rate gate: at most one in-flight request at a time, with at least
 * [minIntervalMs] between the end of one request and the start of the next.
 */
class RateLimiter(private val minIntervalMs: Long = 1_000L) {
    private val mutex = Mutex()
    private val clock = TimeSource.Monotonic
    private var lastMark: TimeSource.Monotonic.ValueTimeMark? = null

    suspend fun <T> gate(block: suspend () -> T): T = mutex.withLock {
        val last = lastMark
        if (last != null) {
            val waitMs = minIntervalMs - last.elapsedNow().inWholeMilliseconds
            if (waitMs > 0) delay(waitMs)
        }
        try {
            block()
        } finally {
            lastMark = clock.markNow()
        }
    }
}
