/*
 * Holds the subscription-gate switch in a local state flow that set writes and observers read.
 */
package com.seldaro.ai.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Seeded in-memory implementation. */
class InMemoryRemoteKillSwitches(initial: Boolean = false) : RemoteKillSwitches {
    private val gateEnabled = MutableStateFlow(initial)
    override val subscriptionGateEnabled: StateFlow<Boolean> = gateEnabled.asStateFlow()

    /** Flips the gate locally, without a remote round-trip. */
    fun set(enabled: Boolean) { gateEnabled.value = enabled }

    /**
     * Nothing is fetched, so refresh only reports the value last seeded or set.
     */
    override suspend fun refresh(): Boolean = gateEnabled.value
}
