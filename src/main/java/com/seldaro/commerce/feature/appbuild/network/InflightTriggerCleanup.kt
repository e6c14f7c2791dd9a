package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.feature.appbuild.network.AppReleaseListResponse
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Cleanup for an inflight trigger. After [run] joins [started], it waits 5 seconds and then
 * removes the entry for [key] if it still maps to [started]. A failure while joining is
 * rethrown after the same cleanup.
 */
class InflightTriggerCleanup(
    private val started: Deferred<AppReleaseListResponse>,
    private val network: AppBuildNetwork,
    private val key: String
) {
    /**
     * Cleanup runs after both a normal and a failed join, each time after the same 5000 ms delay.
     */
    suspend fun run() {
        try {
            started.join()
        } catch (t: Throwable) {
            withContext(NonCancellable) {
                delay(5000L)
                removeInflight()
            }
            throw t
        }
        delay(5000L)
        removeInflight()
    }

    private suspend fun removeInflight() {
        network.inflightTriggersMutex.withLock {
            // Compared by identity so a newer trigger stored under the same key is left alone;
            // only this cleanup's own entry is removed.
            if (network.inflightTriggers[key] === started) {
                network.inflightTriggers.remove(key)
            }
        }
    }
}
