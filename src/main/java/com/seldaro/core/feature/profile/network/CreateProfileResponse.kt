/*
 * Serializable profile-creation reply; absent fields decode to empty strings and a null payload.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class CreateProfileResponse(
    val status  : String  = "",
    val message : String  = "",
    val payload : Profile? = null,
)
