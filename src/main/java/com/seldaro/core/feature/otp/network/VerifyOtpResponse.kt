/*
 * Holds a decoded OTP verification reply: status text, a verified flag, an optional user, and
 * optional session tokens with their expiry.
 */
package com.seldaro.core.feature.otp.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills in absent JSON keys instead of
 * failing to decode.
 */
@Serializable
public data class VerifyOtpResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val verified: Boolean = false,
    val payload: SeldaroUser? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val hasPassword: Boolean = false,
    val isNewUser: Boolean = false,
)
