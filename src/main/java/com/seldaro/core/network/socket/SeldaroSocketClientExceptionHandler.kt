/*
 * Logs, under the "Socket" tag and with its message, any uncaught failure that reaches a coroutine
 * whose context holds this handler under CoroutineExceptionHandler.Key.
 */
package com.seldaro.core.network.socket

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Logs any uncaught failure from the socket's coroutines.
 */
internal class SeldaroSocketClientExceptionHandler : AbstractCoroutineContextElement(
    CoroutineExceptionHandler.Key,
), CoroutineExceptionHandler {

    /**
     * Only logs the failure; nothing is rethrown or retried here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SeldaroLogger.e("Socket", "Uncaught socket coroutine failure: ${exception.message}", exception)
    }
}
