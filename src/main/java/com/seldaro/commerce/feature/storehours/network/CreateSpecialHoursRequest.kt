package com.seldaro.commerce.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

/** Body of the special-hours CREATE call: a named date range with its own schedule. */
@Serializable
data class CreateSpecialHoursRequest(
    val businessId: String,
    val storeId: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val schedule: List<DaySchedule> = emptyList(),
    val isActive: Boolean = true
)
