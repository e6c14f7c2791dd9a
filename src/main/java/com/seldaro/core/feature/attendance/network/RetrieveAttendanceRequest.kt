package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/** Attendance filter: blank fields are not applied; limit 0 means the server default. */
@Serializable
data class RetrieveAttendanceRequest(
    val businessId: String,
    val userId: String = "",
    val storeId: String = "",
    val attendanceDate: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val limit: Int = 0,
)
