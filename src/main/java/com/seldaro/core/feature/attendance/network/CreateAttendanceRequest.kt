/*
 * Holds the data for creating an attendance record as an immutable value class that
 * kotlinx.serialization can encode and decode.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

/**
 * Callers may omit checkOutTime, type and notes because they have defaults; the other eight fields
 * must always be supplied.
 */
@Serializable
data class CreateAttendanceRequest(
    val userId      : String,
    val businessId  : String,
    val storeId     : String,
    val attendanceDate: String,
    val checkInTime : String,
    val checkOutTime: String = "",
    val status      : String,
    val type        : String = "REGULAR",
    val notes       : String = "",
    val markedBy    : String,
    val markedByRole: String,
)
