/*
 * Serializable request of four strings, each defaulting to empty, so any of them can be left
 * unset.
 */
package com.seldaro.core.feature.profile.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveExpertProfileRequest(
    val userId: String = "",
    val skills: String = "",
    val knownLanguages: String = "",
    val yearOfExperience: String = "",
)
