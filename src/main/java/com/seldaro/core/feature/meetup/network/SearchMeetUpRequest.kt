/*
 * Holds the three text filters of a meetup search, serialized with kotlinx.
 */
package com.seldaro.core.feature.meetup.network

import kotlinx.serialization.Serializable

@Serializable
data class SearchMeetUpRequest(
    val query: String = "",
    val skills: String = "",
    val location: String = ""
)
