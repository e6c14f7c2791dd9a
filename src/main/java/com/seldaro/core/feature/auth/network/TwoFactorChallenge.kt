/*
 * Serializable two-factor challenge data; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorChallenge(
    val challengeId: String = "",
    val deliveryChannel: String = "",
    val maskedDestination: String = "",
    val expiresAt: Long = 0L
)
