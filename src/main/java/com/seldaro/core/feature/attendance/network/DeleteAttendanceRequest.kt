/*
 * Serializable body carrying attendanceId and deletedBy; neither has a default, so both must be
 * present.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAttendanceRequest(
    val attendanceId: String,
    val deletedBy: String
)
