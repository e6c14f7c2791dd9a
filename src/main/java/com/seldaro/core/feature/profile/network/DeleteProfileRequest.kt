/*
 * Serializable request body whose only field is a user id string.
 */
package com.seldaro.core.feature.profile.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteProfileRequest(
    val userId: String
)
