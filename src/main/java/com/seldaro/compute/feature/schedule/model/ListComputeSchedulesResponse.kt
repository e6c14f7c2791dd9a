/*
 * Serializable result of listing compute schedules; an absent payload decodes as an empty list.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeSchedulesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeSchedule> = emptyList()
)
