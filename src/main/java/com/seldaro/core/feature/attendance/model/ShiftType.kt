/*
 * Seven serializable shift types, from REGULAR through SPLIT. Kotlinx encodes each one under its
 * name.
 */
package com.seldaro.core.feature.attendance.model

import kotlinx.serialization.Serializable

@Serializable
enum class ShiftType { 
    REGULAR, MORNING, EVENING, NIGHT, ROTATING, FLEXIBLE, SPLIT 
}
