/*
 * Serializable reply with a status and an optional message; both have defaults, so absent fields
 * still decode.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAttendanceResponse(
    val status: String = "",
    val message: String? = null
)
