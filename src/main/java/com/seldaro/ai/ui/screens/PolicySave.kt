/*
 * Builds a policy from the form's current values and saves it through the service, then writes the
 * outcome into the caller's saving and saveError state.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.CommerceAgentService

/** Persist the store's automation policy, then clear the saving flag and report any upstream error. */
private suspend fun savePolicyAndReport(
    service: CommerceAgentService,
    enabled: Boolean,
    dailyCap: String,
    autoUnder: String,
    approveAbove: String,
    maxRefund: String,
    maxCoupon: String,
    maxPricePct: String,
    allowed: Set<String>,
    saving: MutableState<Boolean>,
    saveError: MutableState<String>,
) {
    // Limits and caps arrive as raw text, as typed, and are handed to buildPolicy unchanged.
    val policy: CommerceAgentPolicy =
        buildPolicy(enabled, dailyCap, autoUnder, approveAbove, maxRefund, maxCoupon, maxPricePct, allowed)
    service.savePolicy(policy)
        .onSuccess { saving.value = false }
        .onFailure {
            // saving is cleared in both branches, but only failure writes saveError, so a success
            // leaves any earlier error text in place.
            saving.value = false; saveError.value = it.message ?: "Save failed"
        }
}
