/*
 * Serializable body for a profile update; no field has a default, so every value, including the
 * KnownLanguage list, must be supplied.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val userId: String,
    val name: String,
    val designation: String,
    val yearOfExperience: String,
    val knownLanguages: ArrayList<KnownLanguage>
)
