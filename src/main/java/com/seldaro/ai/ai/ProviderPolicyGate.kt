package com.seldaro.ai.ai

import com.seldaro.ai.policy.OrgPolicyGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds org provider/model allow-lists and the local-only flag, and checks
 * provider choices against them through [OrgPolicyGate].
 *
 * Default (no lock) is fully permissive.
 */
class ProviderPolicyGate {
    data class Snapshot(
        val providerAllowlist: List<String>? = null,
        val modelAllowlist: List<String>? = null,
        val localOnly: Boolean = false
    ) {
        val isPermissive: Boolean get() = providerAllowlist == null && modelAllowlist == null && !localOnly
    }

    private val _snapshot = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    /** Apply org-managed policy. */
    fun apply(
        providerAllowlist: List<String>? = null,
        modelAllowlist: List<String>? = null,
        localOnly: Boolean = false
    ) {
        // Replaces the whole snapshot, so any argument left out resets to its permissive default
        // instead of keeping the earlier value.
        _snapshot.value = Snapshot(providerAllowlist, modelAllowlist, localOnly)
    }

    /** Whether a given provider may be used right now. */
    fun permitsProvider(providerId: String, requiresApiKey: Boolean): Boolean {
        val s = _snapshot.value
        return OrgPolicyGate.permitsProvider(s.providerAllowlist, s.localOnly, providerId, requiresApiKey)
    }

    /**
     * The reason a choice is denied, or null when allowed. Pass the [model] too
     * so the org model allowlist is enforced as well; with [model] = null only
     * the provider gate applies.
     */
    fun denialReason(providerId: String, requiresApiKey: Boolean, model: String? = null): String? {
        // Read once, so every check below sees the same policy even if apply runs meanwhile.
        val s = _snapshot.value
        if (s.isPermissive) return null
        OrgPolicyGate.denialReason(
            s.providerAllowlist, s.localOnly, providerId, requiresApiKey)?.let { return it }
        // A provider denial is returned first; the model allowlist is checked only when a model is
        // given.
        return model?.let { OrgPolicyGate.modelDenialReason(s.modelAllowlist, it) }
    }
}
