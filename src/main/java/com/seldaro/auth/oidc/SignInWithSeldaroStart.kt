package com.seldaro.auth.oidc

/** Authorization URL plus the PKCE code verifier, state and nonce of one sign-in attempt. */
public data class SignInWithSeldaroStart(
    public val authorizeUrl: String,
    public val codeVerifier: String,
    public val state: String,
    public val nonce: String,
)
