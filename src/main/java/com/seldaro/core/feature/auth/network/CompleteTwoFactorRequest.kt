package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Request for completing two-factor authentication. */
@Serializable
public data class CompleteTwoFactorRequest(
    val challengeId: String,
    val code: String,
    val isRecoveryCode: Boolean = false,
    val deviceId: String = "",
    val platform: String = "",
)
