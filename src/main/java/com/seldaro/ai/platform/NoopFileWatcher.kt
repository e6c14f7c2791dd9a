package com.seldaro.ai.platform

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** File watcher that is unsupported and never emits changes. */
class NoopFileWatcher : FileWatcher {

    override val isSupported: Boolean = false

    override val changes: Flow<Set<String>> = MutableSharedFlow()

    override fun start(roots: Set<String>) = Unit

    override fun stop() = Unit
}
