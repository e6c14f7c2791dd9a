package com.seldaro.core.feature.attendance.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Defines a named shift for a store.
 */
@Serializable
data class Shift(
    val businessId: String = "",
    val storeId: String = "",
    val name: String = "",
    val description: String = "",
    val shiftType: ShiftType = ShiftType.REGULAR,
    val colorCode: String = "#6750A4",
    // Timing
    val startTime: String = "09:00",  // HH:mm
    val endTime: String = "18:00",
    val graceStartMinutes: Int = 15,
    val graceEndMinutes: Int = 15,
    // Duration
    val fullDayHours: Double = 8.0,
    val halfDayHours: Double = 4.0,
    val breakDurationMinutes: Int = 60,
    val overtimeAfterHours: Double = 8.0,
    // Days
    val workingDays: String = "1,2,3,4,5",
    val weeklyOffDays: String = "6,7",      // Weekoff days
    // Location
    val locationRequired: Boolean = false,
    val allowedLatitude: Double = 0.0,
    val allowedLongitude: Double = 0.0,
    val radiusMeters: Double = 100.0,
    val wifiRequired: Boolean = false,
    val allowedWifiSsids: String = "",
    // Flags
    val isActive: Boolean = true,
    val isDefault: Boolean = false
) : BaseDataClass()
