/*
 * Holds an attendee reply decoded with kotlinx.serialization; every property has a default, so
 * absent keys decode to empty strings or a null payload.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Attendee
import kotlinx.serialization.Serializable

@Serializable
data class AttendeeResponse (
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Attendee? = null
)
