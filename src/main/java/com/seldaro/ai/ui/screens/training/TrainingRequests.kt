package com.seldaro.ai.ui.screens.training

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the latest outstanding [TrainingRequest]. Single-slot: a new post
 * replaces any request still pending.
 */
object TrainingRequests {
    private val pending = MutableStateFlow<TrainingRequest?>(null)

    /**
     * Readers can watch the slot but only post and consume change it.
     */
    val current: StateFlow<TrainingRequest?> = pending.asStateFlow()

    /** Record a request for the training screen to pick up. */
    fun post(request: TrainingRequest) {
        pending.value = request
    }

    /** Take and clear the pending request; null when nothing is pending. */
    fun consume(): TrainingRequest? {
        while (true) {
            val request = pending.value
            // Retries when a post lands between the read and the clear, so a newly posted request
            // is never wiped unseen.
            if (pending.compareAndSet(request, null)) return request
        }
    }

    /** Take it only when [accept] wants it, leaving anything else pending. */
    fun consumeIf(accept: (TrainingRequest) -> Boolean): TrainingRequest? {
        while (true) {
            val request = pending.value
            // Under contention this loop repeats, so accept may be called more than once.
            val taken = if (request != null && accept(request)) request else null
            // Clear the slot only when taken; otherwise keep the current value.
            if (pending.compareAndSet(request, if (taken != null) null else request)) return taken
        }
    }
}
