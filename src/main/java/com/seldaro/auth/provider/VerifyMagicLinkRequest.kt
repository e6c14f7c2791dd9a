/*
 * Serializable verification request pairing an email with its token; both are required, having no
 * defaults.
 */
package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyMagicLinkRequest(
    val email: String,
    val token: String,
)
