/*
 * Serializable request carrying a user id; having no default, decoding fails without it.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class GetUserRequest(
    val id: String
)
