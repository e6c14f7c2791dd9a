/*
 * Serializable profile response where every field has a default, so absent keys decode as empty
 * strings or a null payload.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: Profile? = null
)
