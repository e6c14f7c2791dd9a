/*
 * Serializable reply envelope for a single attendee group; fields absent from the input decode to
 * empty strings or a null payload.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.AttendeeGroup
import kotlinx.serialization.Serializable

@Serializable
data class AttendeeGroupResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: AttendeeGroup? = null
)
