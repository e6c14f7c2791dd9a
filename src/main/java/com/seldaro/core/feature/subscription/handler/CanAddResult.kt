/*
 * Outcome of a limit check; Allowed(null) means an active plan lifted the cap.
 */
package com.seldaro.core.feature.subscription.handler

sealed class CanAddResult {
    data class Allowed(val limit: Int?) : CanAddResult()
    data class Blocked(val limit: Int) : CanAddResult()
    val isBlocked: Boolean get() = this is Blocked
}
