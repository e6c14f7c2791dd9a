/*
 * Serializable profile-list response; the defaults let JSON that lacks status, message or payload
 * still decode, giving empty values.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProfilesResponse (
    val status: String = "",
    val message: String = "",
    val payload: List<Profile> = listOf()
)
