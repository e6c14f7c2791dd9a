/*
 * Tracks a circuit breaker per key in an in-process map: callers run checkAndAllow before an
 * operation and recordSuccess or recordFailure after it. Failures add up until maxFailures opens
 * the breaker. After resetAfterMs the next check moves it to HALF_OPEN, where one success closes
 * it and one failure reopens it. Thresholds are taken from whichever call first creates the key;
 * later arguments are ignored.
 */
package com.seldaro.ai.util

internal object CircuitBreakerRegistry {

    private val registry = mutableMapOf<String, BreakerState>()
    private enum class BreakerStateEnum { CLOSED, OPEN, HALF_OPEN }

    private data class BreakerState(
        val state           : BreakerStateEnum = BreakerStateEnum.CLOSED,
        val failureCount    : Int               = 0,
        val openedAtMs      : Long              = 0L,
        val maxFailures     : Int               = 3,
        val resetAfterMs    : Long              = 60_000L,
    )

    fun checkAndAllow(key: String, maxFailures: Int, resetAfterMs: Long) {
        val s = registry.getOrPut(key) { BreakerState(maxFailures = maxFailures, resetAfterMs = resetAfterMs) }
        when (s.state) {
            // HALF_OPEN lets every call through until a result is recorded.
            BreakerStateEnum.CLOSED,
            BreakerStateEnum.HALF_OPEN -> return
            BreakerStateEnum.OPEN -> {
                val elapsed = getCurrentTimeMs() - s.openedAtMs
                if (elapsed >= s.resetAfterMs) {
                    // Reset timeout has elapsed — allow a probe attempt
                    registry[key] = s.copy(state = BreakerStateEnum.HALF_OPEN)
                } else {
                    // With openedAtMs 1000, resetAfterMs 60000 and the clock at 31000, elapsed is
                    // 30000, so this reports 30000 ms remaining.
                    throw CircuitBreakerOpenException(key, s.resetAfterMs - elapsed)
                }
            }
        }
    }

    fun recordSuccess(key: String) {
        // A key that was never checked or failed is ignored.
        val s = registry[key] ?: return
        registry[key] = s.copy(state = BreakerStateEnum.CLOSED, failureCount = 0, openedAtMs = 0L)
    }

    fun recordFailure(key: String, maxFailures: Int, resetAfterMs: Long) {
        val s     = registry.getOrPut(key) { BreakerState(maxFailures = maxFailures, resetAfterMs = resetAfterMs) }
        val count = s.failureCount + 1
        // A failure recorded while already OPEN also passes the threshold, so it restarts the open
        // timer.
        registry[key] = if (s.state == BreakerStateEnum.HALF_OPEN || count >= s.maxFailures) {
            s.copy(state = BreakerStateEnum.OPEN, failureCount = count, openedAtMs = getCurrentTimeMs())
        } else {
            s.copy(failureCount = count)
        }
    }
}
