/*
 * Serializable response of status, message and Profile payload; defaults let keys missing from the
 * input decode as empty strings or null.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.profile.model.Profile
import kotlinx.serialization.Serializable

@Serializable
data class DeleteProfileResponse(
    val status: String = "",
    val message: String = "",
    val payload: Profile? = null
)
