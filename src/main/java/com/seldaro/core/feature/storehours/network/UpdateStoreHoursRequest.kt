package com.seldaro.core.feature.storehours.network

import com.seldaro.core.feature.storehours.model.DaySchedule
import kotlinx.serialization.Serializable

/**
 * Request body for updating store hours – every field except [id] is optional.
 */
@Serializable
data class UpdateStoreHoursRequest(
    val id: String,
    val timezone: String? = null,
    val schedule: List<DaySchedule>? = null,
    val is24Hours: Boolean? = null,
    val isTemporarilyClosed: Boolean? = null,
    val closedMessage: String? = null,
)
