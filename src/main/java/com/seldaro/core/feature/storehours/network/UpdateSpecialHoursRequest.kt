/*
 * Describes a serializable request to update special hours, identified by the required id.
 */
package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

/**
 * Every field except id defaults to null, so callers pass only the fields they set.
 */
@Serializable
data class UpdateSpecialHoursRequest(
    val id: String,
    val name: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val schedule: List<DaySchedule>? = null,
    val isActive: Boolean? = null
)
