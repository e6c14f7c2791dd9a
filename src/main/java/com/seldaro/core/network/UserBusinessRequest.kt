/*
 * Serializable data class that carries a user ID and a business ID together.
 */
package com.seldaro.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UserBusinessRequest(
    val userId: String,
    val businessId: String,
)
