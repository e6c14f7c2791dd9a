package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/**
 * Response envelope: status, message and event strings plus an optional payload.
 */
@Serializable
data class AttendanceResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: AttendancePayload? = null,
)
