/*
 * Serializable request body carrying a user ID, an optional status, and a verified flag that
 * defaults to false.
 */
package com.seldaro.core.feature.admin.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyUserRequest(
    val userId: String,
    val status: String? = null,
    val verified: Boolean = false,
)
