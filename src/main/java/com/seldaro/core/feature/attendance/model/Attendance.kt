/*
 * Holds one attendance record as an immutable serializable value: identifiers, check-in and
 * check-out times, status enums, location and photo details, hour totals, approval info, device
 * data and flags. Nothing here computes or checks these values; dates and times stay plain
 * strings, and hours are stored rather than derived from them.
 */
package com.seldaro.core.feature.attendance.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional: input missing a
 * field decodes to an empty string, zero, false, the PENDING, REGULAR or SELF enum value, or the
 * text {} for customData.
 */
@Serializable
data class Attendance(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val shiftId: String = "",
    val attendanceDate: String = "",
    val checkInTime: String = "",
    val checkOutTime: String = "",
    val status: AttendanceStatus = AttendanceStatus.PENDING,
    val type: AttendanceType = AttendanceType.REGULAR,
    val approvalStatus: ApprovalStatus = ApprovalStatus.PENDING,

    // Location and photo data
    val checkInLatitude: Double = 0.0,
    val checkInLongitude: Double = 0.0,
    val checkInAddress: String = "",
    val checkInPhotoUrl: String = "",
    val checkOutLatitude: Double = 0.0,
    val checkOutLongitude: Double = 0.0,
    val checkOutAddress: String = "",
    val checkOutPhotoUrl: String = "",

    // Hours and timing
    val totalHours: Double = 0.0,
    val breakHours: Double = 0.0,
    val overtimeHours: Double = 0.0,
    val lateByMinutes: Int = 0,
    val earlyLeaveMinutes: Int = 0,

    // Additional info
    val notes: String = "",
    val markedBy: String = "",
    val markedByRole: MarkedByRole = MarkedByRole.SELF,
    val approvedBy: String = "",
    val approvalNotes: String = "",

    // Device and network info
    val deviceId: String = "",
    val ipAddress: String = "",
    val deviceModel: String = "",
    val wifiSsid: String = "",

    // Flags
    val isManualEntry: Boolean = false,
    val isRegularized: Boolean = false,
    val isAutoMarked: Boolean = false,
    val isLocationVerified: Boolean = false,
    val isWifiVerified: Boolean = false,

    // Custom data
    val customData: String = "{}"

) : BaseDataClass()
