/*
 * Holds an email address and one-time code, serialized as the body of a verification request.
 */
package com.seldaro.core.feature.otp.network

import kotlinx.serialization.Serializable

/**
 * Only email and otp are required; the other three fields take defaults when omitted.
 */
@Serializable
data class VerifyOtpEmailRequest(val email: String,
                                 val otp: String,
                                 val purpose: String = "LOGIN",
                                 val deviceId: String = "",
                                 val platform: String = ""
)
