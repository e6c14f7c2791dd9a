/*
 * Broadcasts each local write kind to live collectors.
 */
package com.seldaro.ai.knowledge

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Emits the kind of each local KG write. */
object KnowledgeSyncSignals {
    private val _kgWrites = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val kgWrites: SharedFlow<String> = _kgWrites.asSharedFlow()

    fun notifyKgWrite(kind: String) {
        // Never suspends; kinds are lost with no collectors or a full 16-slot buffer.
        _kgWrites.tryEmit(kind)
    }
}
