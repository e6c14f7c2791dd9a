package com.seldaro.ai.agent

/** Stable identity of a tool provider. */
data class ToolProviderIdentity(
    val providerId: String,
    val displayName: String,
    val tier: ToolTrustTier,
    val origin: ProviderOrigin,
    val surfaceFingerprint: String = "",
)
