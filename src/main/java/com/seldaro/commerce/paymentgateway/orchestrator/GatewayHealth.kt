/*
 * Tracks one payment gateway's circuit-breaker state from the outcomes reported to it. Each
 * failure raises a counter and stamps the time, and reaching the threshold opens the circuit. Any
 * success resets the counter and closes the circuit. Reading isHealthy changes state itself.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

import com.seldaro.core.feature.payment.gateways.PaymentGateway
import kotlin.time.Clock

class GatewayHealth(
    val gateway: PaymentGateway,
    private val failureThreshold: Int = 5,
    private val cooldownMs: Long = 60_000L, // 1 minute
) {
    var state: CircuitState = CircuitState.CLOSED
        private set
    var consecutiveFailures: Int = 0
        private set
    var lastFailureTime: Long = 0L
        private set

    fun recordSuccess() {
        consecutiveFailures = 0
        state = CircuitState.CLOSED
    }

    fun recordFailure() {
        consecutiveFailures++
        lastFailureTime = Clock.System.now().toEpochMilliseconds()
        // The counter is not reset on HALF_OPEN. With the default threshold of 5, a sixth failure
        // after the cooldown gives a count of 6, which reopens the circuit at once.
        if (consecutiveFailures >= failureThreshold) {
            state = CircuitState.OPEN
        }
    }

    val isHealthy: Boolean
        get() = when (state) {
            CircuitState.CLOSED -> true
            CircuitState.OPEN -> {
                // Check if cooldown has elapsed → transition to HALF_OPEN
                val now = Clock.System.now().toEpochMilliseconds()
                // The cooldown is measured from the latest failure, so every failure restarts the
                // cooldown.
                if (now - lastFailureTime >= cooldownMs) {
                    state = CircuitState.HALF_OPEN
                    true
                } else false
            }
            CircuitState.HALF_OPEN -> true  // probe requests go through
        }
}
