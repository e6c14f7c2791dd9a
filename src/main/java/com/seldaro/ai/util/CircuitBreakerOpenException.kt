package com.seldaro.ai.util

/**
 * Exception thrown when a call is blocked because the circuit breaker is currently **OPEN**.
 *
 * @param key Circuit breaker identifier.
 * @param remainingMs Milliseconds until the circuit is eligible to transition to HALF_OPEN.
 */
class CircuitBreakerOpenException(
    key: String,
    remainingMs: Long,
) : Exception("Circuit breaker '$key' is OPEN — retry after ${remainingMs}ms")
