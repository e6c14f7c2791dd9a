/*
 * Serializable, module-internal payload holding an email and a password as plain strings.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginRequest(
    val email: String,
    val password: String,
)
