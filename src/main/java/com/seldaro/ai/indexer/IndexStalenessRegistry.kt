package com.seldaro.ai.indexer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether the local codebase index has been reconciled against the
 * filesystem, starting out as [State.UNVERIFIED].
 */
class IndexStalenessRegistry {

    enum class State {
        /** No catch-up scan has completed yet. */
        UNVERIFIED,
        /** A catch-up scan is running right now. */
        RECONCILING,
        /** The last catch-up scan completed successfully. */
        FRESH,
        /** The last catch-up scan failed. */
        FAILED
    }

    private val _state = MutableStateFlow(State.UNVERIFIED)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _lastReconciledAtMs = MutableStateFlow<Long?>(null)
    /** Timestamp passed to the most recent [markFresh] call, or `null` if none since the last reset. */
    val lastReconciledAtMs: StateFlow<Long?> = _lastReconciledAtMs.asStateFlow()

    /** Marks a catch-up scan as in-flight. */
    fun markReconciling() {
        // No transition is checked: any state may move to any other.
        _state.value = State.RECONCILING
    }

    /** Marks the last catch-up scan as having completed successfully, stamping [atMs]. */
    fun markFresh(atMs: Long) {
        // State is set before the timestamp, so an observer may briefly see FRESH with the earlier
        // timestamp.
        _state.value = State.FRESH
        _lastReconciledAtMs.value = atMs
    }

    /** Marks the last catch-up scan as failed — see [State.FAILED]. */
    fun markFailed() {
        // The timestamp is left untouched, so it still holds the last successful scan's time.
        _state.value = State.FAILED
    }

    /** Resets to the initial state. */
    fun reset() {
        _state.value = State.UNVERIFIED
        _lastReconciledAtMs.value = null
    }

    companion object {
        /** Process-global shared instance. */
        val shared = IndexStalenessRegistry()
    }
}
