package com.seldaro.auth.oidc

import kotlinx.serialization.Serializable

/** Tokens returned by the token endpoint after a successful code exchange. */
@Serializable
public data class SignInWithSeldaroTokens(
    public val accessToken: String,
    public val idToken: String,
    public val tokenType: String = "Bearer",
    public val expiresIn: Long = 0,
    public val scope: String = "",
)
