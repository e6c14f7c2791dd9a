/*
 * Request body naming an attendance id, corrected check-in and check-out strings, a reason and the
 * requester.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class RegularizeAttendanceRequest(
    val attendanceId: String,
    val checkInTime: String,
    val checkOutTime: String,
    val reason: String,
    val requestedBy: String,
)
