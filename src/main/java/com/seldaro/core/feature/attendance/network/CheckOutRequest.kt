package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/** Closes the open attendance row [attendanceId]. */
@Serializable
data class CheckOutRequest(
    val attendanceId: String,
    val location: String = "",
)
