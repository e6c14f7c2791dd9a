/*
 * Serializable body for creating a shift; every field except shiftType must be supplied, and
 * shiftType falls back to "REGULAR".
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateShiftRequest(
    val businessId: String,
    val storeId: String,
    val name: String,
    val startTime: String,
    val endTime: String,
    val shiftType: String = "REGULAR"
)
