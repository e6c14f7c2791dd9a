package com.seldaro.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide force-update signal, held as a [StateFlow]. [flow] is null until an update is
 * signalled. [simulate] lets callers trip it without a real signal.
 */
object ForceUpdateState {
    private val _flow = MutableStateFlow<ForceUpdate?>(null)
    val flow: StateFlow<ForceUpdate?> = _flow.asStateFlow()

    /** Publishes a force-update signal, replacing any previous one. */
    fun notify(update: ForceUpdate) {
        // MutableStateFlow skips values equal to the current one, so re-notifying an identical
        // update emits nothing new to collectors.
        _flow.value = update
    }

    /** Clears the signal. */
    fun clear() {
        // Null is the no-signal state that collectors start from.
        _flow.value = null
    }

    /** Publishes the given signal, same as [notify]. */
    fun simulate(update: ForceUpdate) = notify(update)
}
