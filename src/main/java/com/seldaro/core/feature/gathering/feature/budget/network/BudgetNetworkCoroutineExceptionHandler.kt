/*
 * Provides a coroutine context element that reports uncaught coroutine exceptions to SeldaroLogger
 * under the BudgetNetwork tag, with the throwable attached.
 */
package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.log.SeldaroLogger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Logs exceptions thrown by callbacks run in BudgetNetwork coroutines.
class BudgetNetworkCoroutineExceptionHandler(
    key: CoroutineExceptionHandler.Key
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Only logs the failure and does nothing else with it, so nothing is rethrown or cancelled
     * here.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        SeldaroLogger.e("BudgetNetwork", "callback threw", exception)
    }
}
