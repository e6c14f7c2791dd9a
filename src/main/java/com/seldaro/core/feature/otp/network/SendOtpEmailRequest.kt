package com.seldaro.core.feature.otp.network

import kotlinx.serialization.Serializable

/** Request body for sending an OTP by email. */
@Serializable
data class SendOtpEmailRequest(
    val email: String,
    /** OTP purpose — use [OtpPurpose] constants. Defaults to [OtpPurpose.LOGIN]. */
    val purpose: String = OtpPurpose.LOGIN,
)
