package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/**
 * Request body for the token-refresh endpoint.
 */
@Serializable
data class RefreshTokenRequest(
    val refreshToken: String,
)
