package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

/**
 * Response wrapper carrying a single ComputeSchedule.
 */
@Serializable
data class ScheduleResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeSchedule? = null
)
