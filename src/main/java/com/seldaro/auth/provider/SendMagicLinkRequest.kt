package com.seldaro.auth.provider

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to send a magic link for passwordless authentication.
 */
@Serializable
data class SendMagicLinkRequest(@SerialName("email") val email: String)
