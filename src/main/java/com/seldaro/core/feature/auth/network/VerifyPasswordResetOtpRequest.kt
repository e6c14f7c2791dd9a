/*
 * Serializable request body pairing an email and OTP with a new password and its confirmation;
 * appId defaults to an empty string.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPasswordResetOtpRequest(
    val email: String,
    val otp: String,
    val newPassword: String,
    val confirmNewPassword: String,
    val appId: String = "",
)
