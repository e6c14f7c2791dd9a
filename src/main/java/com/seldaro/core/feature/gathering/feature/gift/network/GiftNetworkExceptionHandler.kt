/*
 * Coroutine context element keyed as CoroutineExceptionHandler, so a scope holding it sends
 * uncaught exceptions here for logging.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Logs uncaught exceptions thrown by gift network callbacks.
class GiftNetworkExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Ignores the context and logs the throwable under the GiftNetwork tag; nothing is rethrown
     * from here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SeldaroLogger.e("GiftNetwork", "callback threw", exception)
    }
}
