package com.seldaro.core.feature.platform.model

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Social / Provider
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class PublicProviderCredential(
    val provider: String = "",
    val enabled: Boolean = false,
    val clientId: String = "",
    val serviceId: String = "",
    val teamId: String = "",
    val keyId: String = "",
    val facebookAppId: String = "",
    val redirectUris: List<String> = emptyList(),
)
