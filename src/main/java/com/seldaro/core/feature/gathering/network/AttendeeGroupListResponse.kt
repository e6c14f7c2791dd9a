/*
 * Serializable envelope for a list of attendee groups; each field has a default, so a missing key
 * decodes to an empty string or an empty list.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.AttendeeGroup
import kotlinx.serialization.Serializable

@Serializable
data class AttendeeGroupListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<AttendeeGroup> = emptyList()
)
