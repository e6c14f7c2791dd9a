package com.seldaro.ai.engine.registry

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Default single-process lock. Mutual exclusion within a single process;
 * there is no cross-process coordination.
 *
 * Reentrant: a coroutine that already holds the lock (its `block()` calls
 * another operation that re-enters `withLock`) runs the block directly
 * instead of waiting on the non-reentrant Mutex.
 */
class InProcessRegistryLock : RegistryLockProvider {
    private val mutex = Mutex()
    /**
     * One key per instance, so holding another lock does not skip this mutex.
     */
    private val key = HolderKey()

    override suspend fun <T> withLock(block: suspend () -> T): T {
        // Already inside this lock's block; waiting on the non-reentrant Mutex here would suspend
        // forever.
        if (coroutineContext[key] != null) {
            return block()
        }
        mutex.withLock {
            // Holder marks the context that nested calls check for re-entry.
            return withContext(Holder(key)) { block() }
        }
    }

    fun isLocked(): Boolean = mutex.isLocked

    private class Holder(key: HolderKey) : AbstractCoroutineContextElement(key)
    private class HolderKey : CoroutineContext.Key<Holder>
}
