/*
 * Carries a passkey challenge reply through kotlinx.serialization; its defaults let fields missing
 * from the input decode without error.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyChallengeResponse(
    val status: String = "",
    val challenge: String = "",
    val rpId: String = "",
    val rpName: String = "",
    val timeout: Long = 60_000L,
    val allowCredentials: List<String> = emptyList(),
)
