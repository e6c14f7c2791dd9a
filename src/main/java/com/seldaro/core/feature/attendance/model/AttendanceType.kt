/*
 * Eight serializable attendance types. Kotlinx encodes each one under its exact constant name.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class AttendanceType { 
    REGULAR, FIELD, REMOTE, TRAINING, MEETING, CLIENT_VISIT, OVERTIME, BREAK 
}
