/*
 * Serializable filter for listing compute schedules; both fields default to empty strings.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
data class ListComputeSchedulesRequest(
    val businessId: String = "",
    val status: String = ""
)
