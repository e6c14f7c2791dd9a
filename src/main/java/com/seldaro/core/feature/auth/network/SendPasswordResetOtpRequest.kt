package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/**
 * Request for sending a password-reset OTP.
 */
@Serializable
data class SendPasswordResetOtpRequest(
    val email: String,
    val appId: String = "",
)
