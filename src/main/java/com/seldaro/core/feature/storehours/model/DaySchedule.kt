/*
 * Serializable schedule for one day; by default the day is open from 09:00 to 21:00 with no break.
 */
package com.seldaro.core.feature.storehours.model

import kotlinx.serialization.Serializable

@Serializable
data class DaySchedule(
    val dayOfWeek: Int = 0,
    val isOpen: Boolean = true,
    val openTime: String = "09:00",  // HH:mm
    val closeTime: String = "21:00", // HH:mm
    val breakStart: String? = null,
    val breakEnd: String? = null
)
