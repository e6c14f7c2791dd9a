package com.seldaro.ai.mcp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock

/**
 * Loopback implementation that collects pushed messages as an observable
 * list instead of touching any wire.
 */
class LoopbackPushClient(
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : PushClient {

    // Append-only; nothing here ever clears it.
    private val _events = MutableStateFlow<List<PushEvent>>(emptyList())
    val events: StateFlow<List<PushEvent>> = _events.asStateFlow()

    override fun send(client: String, payload: String): Result<Unit> {
        // update retries on contention, so concurrent sends never drop each other's events; nowMs
        // may run more than once for one send.
        _events.update { it + PushEvent(client, payload, nowMs()) }
        return Result.success(Unit)
    }

    /** Snapshot of everything pushed so far, in order. */
    fun snapshot(): List<PushEvent> = _events.value
}
