package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

/** Request for updating the signed-in user's profile; null fields are left unchanged. */
@Serializable
data class UpdateUserProfileRequest(
    val userId: String,
    val name: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val gender: Int = 0,
    val address: String? = null,
    val profilePicture: String? = null,
)
