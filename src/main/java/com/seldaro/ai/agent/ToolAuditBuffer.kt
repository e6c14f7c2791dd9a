package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bounded audit-event buffer, newest event first internally. Exposes a [StateFlow] of the buffered
 * events and a [drain] that empties the buffer.
 */
class ToolAuditBuffer(private val capacity: Int = DEFAULT_CAPACITY) : ToolAuditSink {
    /**
     * Kept newest first, so record prepends and drain reverses.
     */
    private val _events = MutableStateFlow<List<ToolAuditEvent>>(emptyList())
    val events: StateFlow<List<ToolAuditEvent>>
        get() = _events.asStateFlow()

    /** Events evicted because the buffer was full. Never cleared by [drain]. */
    var dropped: Long = 0L
        private set

    /**
     * Record an inbound event. When full, the oldest buffered event is evicted to make room.
     */
    override suspend fun record(event: ToolAuditEvent) = synchronized(this) {
        val current = _events.value
        // Capacity must be at least 1, since take(-1) throws. Example: capacity 3 holding [c,b,a]
        // plus d gives [d,c,b] and adds 1 to dropped.
        _events.value = if (current.size >= capacity) {
            // Full: keep the newest capacity - 1 events and count the evicted one.
            dropped++
            listOf(event) + current.take(capacity - 1)
        } else {
            listOf(event) + current
        }
    }

    /** Take + clear all buffered events, oldest first. */
    fun drain(): List<ToolAuditEvent> {
        val taken = synchronized(this) { _events.value.also { _events.value = emptyList() } }
        // A reversed view of the snapshot yields oldest first.
        return taken.asReversed()
    }

    private companion object { const val DEFAULT_CAPACITY = 500 }
}
