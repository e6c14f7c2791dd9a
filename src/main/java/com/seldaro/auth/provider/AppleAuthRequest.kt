package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

/**
 * KMP-owned payload for Apple token exchange.
 */
@Serializable
data class AppleAuthRequest(
    val idToken: String,
    val nonce: String,
    val authorizationCode: String = "",
    val name: String = "",
    val email: String = ""
)
