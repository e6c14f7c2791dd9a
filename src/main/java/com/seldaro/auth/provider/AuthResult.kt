package com.seldaro.auth.provider

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.auth.network.TwoFactorChallenge
import kotlinx.serialization.Serializable

/**
 * Result of an authentication operation.
 */
@Serializable
public data class AuthResult(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val provider: String,
    val isNewUser: Boolean = false,
    val linkedProviders: List<String> = emptyList(),
    val twoFactorChallenge: TwoFactorChallenge? = null,
    val user: SeldaroUser? = null,
    val signupToken: String? = null
)
