/*
 * Passkey challenge request model: decoding requires type, but userId may be absent because it has
 * a default.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class PasskeyChallengeRequest(
    val userId: String = "",
    val type: String
)
