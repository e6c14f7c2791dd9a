/*
 * Serializable team attendance request; only storeId has a default, so the other three fields must
 * be supplied.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class TeamAttendanceRequest(
    val businessId: String,
    val storeId: String = "",
    val managerId: String,
    val attendanceDate: String
)
