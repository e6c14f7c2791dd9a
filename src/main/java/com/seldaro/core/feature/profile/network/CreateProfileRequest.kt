/*
 * Serializable request body for creating a profile; every field is required, and years of
 * experience travel as a String.
 */
package com.seldaro.core.feature.profile.network

import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import kotlinx.serialization.Serializable

@Serializable
data class CreateProfileRequest(
    val userId           : String,
    val name             : String,
    val designation      : String,
    val yearOfExperience : String,
    val knownLanguages   : List<KnownLanguage>,
)
