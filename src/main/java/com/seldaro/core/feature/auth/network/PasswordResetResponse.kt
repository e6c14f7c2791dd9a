/*
 * Serializable password reset result; both fields are optional when decoding.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetResponse(
    val status: String = "",
    val message: String = ""
)
