/*
 * Ten serializable attendance statuses. Kotlinx encodes each one under its exact constant name.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class AttendanceStatus { 
    PENDING, PRESENT, ABSENT, LATE, HALF_DAY, ON_LEAVE, HOLIDAY, WEEK_OFF, 
    WORK_FROM_HOME, ON_DUTY 
}
