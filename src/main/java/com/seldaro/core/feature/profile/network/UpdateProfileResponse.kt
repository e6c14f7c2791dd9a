/*
 * Models the JSON reply to a profile update; absent fields decode to empty strings or a null
 * profile.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: Profile? = null
)
