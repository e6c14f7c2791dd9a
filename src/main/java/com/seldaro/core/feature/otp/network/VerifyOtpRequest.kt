/*
 * Serializable request body that pairs an OTP id and code with the contact, channel, purpose and
 * device fields.
 */
package com.seldaro.core.feature.otp.network

import kotlinx.serialization.Serializable

/**
 * Only otpId and otp must be passed; the rest default to empty strings, "SMS" or "LOGIN".
 */
@Serializable
data class VerifyOtpRequest(
    val otpId: String,
    val otp: String,
    val mobile: String = "",
    val dialCode: String = "",
    val email: String = "",
    val channel: String = "SMS",
    val purpose: String = "LOGIN",
    val deviceId: String = "",
    val platform: String = "",
)
