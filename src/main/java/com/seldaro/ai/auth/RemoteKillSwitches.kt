package com.seldaro.ai.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Remote-kill-switch surface backed by the backend feature catalogue.
 * One of the catalogue entries is our [SUBSCRIPTION_GATE_FLAG_KEY].
 */
interface RemoteKillSwitches {
    /**
     * `true` iff the `ai_subscription_gate` feature is currently
     * enabled for the active business. Defaults to `false`.
     */
    val subscriptionGateEnabled: StateFlow<Boolean>

    /**
     * Refresh the catalogue against the backend. Stamps the result
     * onto [subscriptionGateEnabled] and returns the new value.
     *
     * Network/parse failures and timeouts yield `false`.
     */
    suspend fun refresh(): Boolean
}
