/*
 * Serializable response carrying status, message, a profile-complete flag and an optional profile;
 * absent fields decode to empty strings, false or null.
 */
package com.seldaro.core.feature.userplatformprofile.network

import com.seldaro.core.feature.userplatformprofile.model.UserPlatformProfile
import kotlinx.serialization.Serializable

@Serializable
data class PlatformProfileResponse(
    val status: String = "",
    val message: String = "",
    val profileComplete: Boolean = false,
    val payload: UserPlatformProfile? = null
)
