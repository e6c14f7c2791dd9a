package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/** Marks many attendance rows in one request. */
@Serializable
data class BulkMarkAttendanceRequest(
    val attendances: List<CreateAttendanceRequest>,
    val markedBy: String,
    val markedByRole: String,
)
