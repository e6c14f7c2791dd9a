/*
 * Registers, under the key its caller passes in, a coroutine context element that receives
 * exceptions escaping checklist network coroutines.
 */
package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * [CoroutineExceptionHandler] for the checklist network calls; it only logs
 * the uncaught exception.
 */
internal class ChecklistNetworkExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * The exception is only logged here, not rethrown, so the failure goes no further than the
     * log.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SeldaroLogger.e("ChecklistNetwork", "callback threw", exception)
    }
}
