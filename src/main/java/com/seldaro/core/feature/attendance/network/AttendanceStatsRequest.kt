/*
 * Serializable stats request where businessId, startDate and endDate are required and userId and
 * storeId default to empty strings.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceStatsRequest(
    val userId: String = "",
    val businessId: String,
    val storeId: String = "",
    val startDate: String,
    val endDate: String,
)
