package com.seldaro.ai.ui.auth

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.otp.network.OtpNetwork
import com.seldaro.core.feature.otp.network.VerifyOtpEmailRequest
import com.seldaro.core.feature.otp.network.VerifyOtpResponse

/** Verifies the entered code; null when the request failed. */
internal suspend fun verifyCodeOutcome(
    email: String,
    otp: String,
): VerifyOtpResponse? =
    OtpNetwork.shared().verifyEmailOtpAsync(
        VerifyOtpEmailRequest(
            email.trim(),
            otp.trim(),
            "LOGIN",
            AuthHandler.shared().deviceId,
            "web",
        ),
    ).getOrNull()
