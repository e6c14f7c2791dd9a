package com.seldaro.ai.policy

import com.seldaro.core.feature.aigateway.model.AiOrgPolicy

/**
 * Client-side evaluation of the organisation AI policy.
 *
 * Lets the client say *why* a provider or model is not allowed before a
 * request is made.
 */
object OrgPolicyGate {

    /**
     * Provider ids that run inference on this machine and are therefore
     * allowed in "local-only" mode, provided they need no API key.
     */
    val LOCAL_INFERENCE_PROVIDER_IDS = setOf("seldaro-local", "ollama", "local-ml")

    /** Whether [providerId] may be used at all under [policy]. A null policy permits everything. */
    fun permitsProvider(policy: AiOrgPolicy?, providerId: String, requiresApiKey: Boolean): Boolean =
        policy == null || permitsProvider(
            providerAllowlist = policy.providerAllowlist,
            localOnly = policy.localOnlyMode,
            providerId = providerId,
            requiresApiKey = requiresApiKey,
        )

    /** Field-level form, for call sites that hold the two policy values rather than the entity. */
    fun permitsProvider(
        providerAllowlist: List<String>?,
        localOnly: Boolean,
        providerId: String,
        requiresApiKey: Boolean,
    ): Boolean {
        // Local-only is checked first and does not bypass the allowlist, so a local provider must
        // also be allowlisted. A provider that needs an API key is refused even if its id is
        // local.
        if (localOnly && (requiresApiKey || providerId !in LOCAL_INFERENCE_PROVIDER_IDS)) {
            return false
        }
        // A null allowlist means no restriction. An empty list denies every provider.
        if (providerAllowlist == null) return true
        return providerId in providerAllowlist
    }

    /** Why [providerId] is denied, or null when it is permitted. */
    fun denialReason(policy: AiOrgPolicy?, providerId: String, requiresApiKey: Boolean): String? =
        denialReason(policy?.providerAllowlist, policy?.localOnlyMode == true, providerId, requiresApiKey)

    /** Field-level form of [denialReason]. */
    fun denialReason(
        providerAllowlist: List<String>?,
        localOnly: Boolean,
        providerId: String,
        requiresApiKey: Boolean,
    ): String? {
        // Deciding through permitsProvider keeps the reason and the permission check from ever
        // disagreeing.
        if (permitsProvider(providerAllowlist, localOnly, providerId, requiresApiKey)) return null
        return if (localOnly && (requiresApiKey || providerId !in LOCAL_INFERENCE_PROVIDER_IDS)) {
            "Your organisation's AI policy is set to local-only, and '${providerId}' routes off this " +
                "machine. Switch to a local provider (${LOCAL_INFERENCE_PROVIDER_IDS.joinToString(", ")}) " +
                "or ask an admin to lift local-only mode."
        } else {
            // The allowlist is never null here because a null list permits everything. An empty
            // list prints "none".
            val allowed = providerAllowlist.orEmpty().joinToString(", ")
            "Your organisation's AI policy does not allow the provider '${providerId}'. " +
                "Allowed: ${allowed.ifEmpty { "none" }}."
        }
    }

    /** Why [model] is denied by [modelAllowlist], or null when it is permitted. */
    fun modelDenialReason(modelAllowlist: List<String>?, model: String): String? {
        // A null allowlist permits any model, and an empty one permits none.
        if (modelAllowlist == null || model in modelAllowlist) return null
        val allowed = modelAllowlist.joinToString(", ")
        return "Model '${model}' is not permitted by your organisation's AI policy. " +
            "Allowed models: ${allowed.ifEmpty { "none" }}."
    }
}
