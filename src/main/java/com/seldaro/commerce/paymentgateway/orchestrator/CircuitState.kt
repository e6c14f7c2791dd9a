/*
 * Lists the three states of a gateway circuit breaker.
 */
package com.seldaro.commerce.paymentgateway.orchestrator

enum class CircuitState { CLOSED, OPEN, HALF_OPEN }
