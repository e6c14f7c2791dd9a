/*
 * Serializable request body that carries only the user id of the profile to fetch.
 */
package com.seldaro.core.feature.profile.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProfileRequest(
    val userId: String
)
