/*
 * Models a serialized attendance stats reply: status, optional message, and numbers keyed by name.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/**
 * Default values let decoding accept replies that leave out any field.
 */
@Serializable
data class AttendanceStatsResponse(
    val status: String = "",
    val message: String? = null,
    val payload: Map<String, Double>? = null
)
