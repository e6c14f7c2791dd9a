/*
 * Serializable reply whose fields all have defaults, so absent keys decode to empty strings or an
 * empty Profile list.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRecommendProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Profile> = emptyList()
)
