/*
 * Provides a coroutine exception handler that sends uncaught coroutine failures to the app logger
 * under the SeatingNetwork tag.
 */
package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs exceptions thrown by callbacks. */
class SeatingNetworkExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Receives failures that no enclosing coroutine handled.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The throwable is only logged with its stack; nothing is rethrown or retried.
        SeldaroLogger.e("SeatingNetwork", "callback threw", exception)
    }
}
