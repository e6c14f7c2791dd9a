package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Shared lifecycle scopes for handlers.
 *
 * A handler creates its own scope with [create] and cancels it when it is cleared.
 * [cancelAll] cancels every registered scope at once.
 *
 * Exception handling: an uncaught exception in a handler's scope is routed
 * through [loggingExceptionHandler] instead of crashing the process.
 */
object SeldaroScope {

    private const val TAG = "SeldaroScope"

    private val scopes = AtomicReference<List<CoroutineScope>>(emptyList())

    /**
     * Create a new CoroutineScope for a handler, registered for [cancelAll], with an uncaught-
     * exception handler that logs instead of crashing.
     */
    fun create(extraContext: CoroutineContext = EmptyCoroutineContext): CoroutineScope {
        // SupervisorJob keeps one failing child from cancelling its siblings. extraContext is
        // added last, so its elements replace the default dispatcher, job or handler.
        val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.Default + loggingExceptionHandler(TAG) + extraContext
        )
        return register(scope)
    }

    /** Register a handler-owned scope. */
    fun register(scope: CoroutineScope): CoroutineScope {
        // The list is never mutated; each register swaps in a new copy. If another thread swapped
        // it between the read and the swap, the loop rereads and retries, so no scope is lost.
        var current: List<CoroutineScope>
        do {
            current = scopes.get()
        } while (!scopes.compareAndSet(current, current + scope))
        // Once the scope's job completes, the scope is dropped from the list again.
        scope.coroutineContext[Job]?.invokeOnCompletion { unregister(scope) }
        return scope
    }

    private fun unregister(scope: CoroutineScope) {
        var current: List<CoroutineScope>
        do {
            current = scopes.get()
        } while (!scopes.compareAndSet(current, current - scope))
    }

    /** Cancel every registered scope and forget them. */
    fun cancelAll() {
        // The list is taken and replaced in one atomic step, so a scope registered during
        // cancellation lands in the new list and stays active.
        scopes.getAndSet(emptyList()).forEach { it.cancel() }
    }

    /** An exception handler that logs a failure from a handler scope rather than crashing. */
    fun loggingExceptionHandler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, throwable ->
            SeldaroLogger.e(
                tag,
                "Uncaught ${throwable::class.simpleName ?: "exception"} in a $tag coroutine; the scope keeps running.",
                throwable
            )
        }
}
