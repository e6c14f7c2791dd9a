/*
 * Holds process-wide SyncRepository and SyncManager instances, created lazily under one lock, and
 * starts the manager's sync loop at most once.
 */
package com.seldaro.storage.feature.sync

import com.seldaro.storage.feature.sync.manager.SyncManager
import com.seldaro.storage.feature.sync.repository.SyncRepository

object Sync {

    private var _manager: SyncManager? = null
    private var _repository: SyncRepository? = null
    private var loopStarted: Boolean = false
    private val lock = Any()

    val repository: SyncRepository
        get() = synchronized(lock) {
            _repository ?: SyncRepository().also { _repository = it }
        }

    val manager: SyncManager
        get() = synchronized(lock) {
            // Reading repository here takes the same lock again, which JVM monitors allow, so the
            // manager always shares the cached repository.
            _manager ?: SyncManager(repository).also { _manager = it }
        }

    fun init() = synchronized(lock) {
        val manager = manager
        if (!loopStarted) {
            loopStarted = true
            manager.startSyncLoop()
        }
    }

}
