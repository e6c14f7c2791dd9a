/*
 * Serializable result of provisioning: agent key, fingerprint, granted scopes, policy flags and an
 * optional trigger.
 */
package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields.
 */
@Serializable
data class ProvisionResult(
    val agentApiKey: String = "",
    val keyFingerprint: String = "",
    val scopesGranted: List<String> = emptyList(),
    val policyCreated: Boolean = false,
    val policyEnabled: Boolean = false,
    val suggestedTrigger: SuggestedTrigger? = null,
)
