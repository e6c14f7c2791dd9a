package com.seldaro.ai.ai.routing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory store of recent traces, keeping at most [capacity] of them. */
class ConductorTraceStore(private val capacity: Int = DEFAULT_CAPACITY) {

    private val _traces = MutableStateFlow<List<ConductorTrace>>(emptyList())
    val traces: StateFlow<List<ConductorTrace>> = _traces.asStateFlow()

    private val _last = MutableStateFlow<ConductorTrace?>(null)
    val last: StateFlow<ConductorTrace?> = _last.asStateFlow()

    fun record(trace: ConductorTrace) {
        // Appends, then trims to the newest [capacity] entries. A negative capacity makes takeLast
        // throw.
        _traces.value = (_traces.value + trace).takeLast(capacity)
        _last.value = trace
    }

    /** Back-fill retrieval stats onto the most recently recorded trace, replacing it in the list too. */
    fun annotateLastRecall(recalledTurns: Int, recallScope: String?) {
        // Zero or negative counts leave the trace untouched, and recallScope is ignored with them.
        if (recalledTurns <= 0) return
        _last.value?.let {
            val updated = it.copy(recalledTurns = recalledTurns, recallScope = recallScope)
            _last.value = updated
            // record() sets the list tail and _last together, so the tail is taken to be the trace
            // being replaced.
            _traces.value = _traces.value.dropLast(1) + updated
        }
    }

    fun clear() {
        _traces.value = emptyList()
        // Clearing _last makes later annotateLastRecall calls no-ops until the next record().
        _last.value = null
    }

    private companion object {
        const val DEFAULT_CAPACITY = 20
    }
}
