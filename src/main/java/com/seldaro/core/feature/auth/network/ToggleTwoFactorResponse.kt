package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Reply to a two-factor toggle. */
@Serializable
data class ToggleTwoFactorResponse(
    val status: String = "",
    val message: String = "",
)
