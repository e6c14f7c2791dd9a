/*
 * Holds an authentication reply decoded by kotlinx.serialization: status text, the user, tokens
 * and an optional two-factor challenge.
 */
package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.auth.model.SeldaroUser
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so replies that omit any key still decode.
 */
@Serializable
data class AuthResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: SeldaroUser? = null,
    val token: String? = null,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val hasPassword: Boolean = false,
    val twoFactorChallenge: TwoFactorChallenge? = null
)
