/*
 * Serializable recommendation request; all five fields are required Strings, rating and experience
 * included.
 */
package com.seldaro.core.feature.profile.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRecommendProfileRequest (
    val userId: String,
    val rating: String,
    val skills: String,
    val knownLanguages: String,
    val yearOfExperience: String
)
