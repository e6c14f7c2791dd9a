/*
 * Serializable password-reset OTP reply whose missing fields decode as empty strings.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class SendPasswordResetOtpResponse(
    val status: String = "",
    val message: String = "",
    val otpId: String = ""
)
