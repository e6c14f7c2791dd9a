/*
 * Runs a suspending block under a lock and returns its result.
 */
package com.seldaro.ai.engine.registry

interface RegistryLockProvider {
    suspend fun <T> withLock(block: suspend () -> T): T
}
