package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/** Changes the given fields of attendance row [attendanceId]; null fields stay as they are. */
@Serializable
data class UpdateAttendanceRequest(
    val attendanceId: String,
    val status: String? = null,
    val checkInTime: String? = null,
    val checkOutTime: String? = null,
    val notes: String? = null,
    val updatedBy: String = "",
)
