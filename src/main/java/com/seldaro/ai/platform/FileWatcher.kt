package com.seldaro.ai.platform

import kotlinx.coroutines.flow.Flow

/** Watches directory trees and emits the sets of paths that changed. */
interface FileWatcher {
    /** `false` on targets that never emit. */
    val isSupported: Boolean

    /** Batches of changed absolute paths. */
    val changes: Flow<Set<String>>

    /** Starts (or re-targets) watching [roots]. */
    fun start(roots: Set<String>)

    fun stop()
}
