package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

/**
 * Request for schedule actions, identifying the schedule by its ID.
 */
@Serializable
data class ScheduleActionRequest(
    val scheduleId: String = ""
)
