package com.seldaro.ai.ui.auth

/**
 * An authenticated session: the user id and its tokens.
 */
data class AuthSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String,
)
