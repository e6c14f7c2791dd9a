package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Request for turning two-factor authentication on or off. */
@Serializable
data class ToggleTwoFactorRequest(
    val enabled: Boolean,
)
