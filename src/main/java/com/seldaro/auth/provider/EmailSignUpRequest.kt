package com.seldaro.auth.provider

import kotlinx.serialization.Serializable

/**
 * Request model for creating a new email/password account.
 *
 * Serialized as a JSON object with `email`, `password`, and `name` fields:
 * ```json
 * { "email": "{user-email}", "password": "{user-password}", "name": "{user-name}" }
 * ```
 */
@Serializable
data class EmailSignUpRequest(
    val email: String,
    val password: String,
    val name: String
)
