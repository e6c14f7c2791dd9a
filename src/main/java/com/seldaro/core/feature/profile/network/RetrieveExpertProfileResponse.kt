/*
 * Serializable reply of a status, a message and a list of Profile objects; any field missing from
 * decoded input takes its empty default.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveExpertProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Profile> = listOf(),
)
