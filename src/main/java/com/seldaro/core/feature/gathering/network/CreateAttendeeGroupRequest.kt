/*
 * Request body for creating an attendee group in a gathering, made serializable by
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Only gatheringId and name are required; the other fields default to empty text or a preset color
 * string.
 */
@Serializable
data class CreateAttendeeGroupRequest(
    val gatheringId  : String,
    val name         : String,
    val affiliation  : String = "",
    val color        : String = "#6366F1",
    val description  : String = ""
)
