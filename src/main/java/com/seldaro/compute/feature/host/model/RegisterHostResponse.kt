package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

// ── Host marketplace ──────────────────────────────────────────────────────────

@Serializable
data class RegisterHostResponse(
    val status : String            = "",
    val message: String            = "",
    val payload: MarketplaceHost?  = null,
)
