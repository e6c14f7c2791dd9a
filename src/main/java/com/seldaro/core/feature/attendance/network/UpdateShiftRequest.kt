/*
 * Serializable shift-update request in which only shiftId is required, while name, start and end
 * times and isActive default to null when not given.
 */
package com.seldaro.core.feature.attendance.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateShiftRequest(
    val shiftId: String,
    val name: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val isActive: Boolean? = null
)
