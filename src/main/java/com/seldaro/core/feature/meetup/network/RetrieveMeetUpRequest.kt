/*
 * Carries the meet-up search filters; each field defaults to empty or zero, so callers set only
 * the filters they need.
 */
package com.seldaro.core.feature.meetup.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveMeetUpRequest(
    val userId: String = "",//optional
    val skills: String = "",
    val minExperience: Int = 0,
    val languages: String = "",
    val location: String = ""
)
