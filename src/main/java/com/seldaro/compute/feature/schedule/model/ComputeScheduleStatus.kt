/*
 * Serializable states a compute schedule can be in.
 */
package com.seldaro.compute.feature.schedule.model

import kotlinx.serialization.Serializable

@Serializable
enum class ComputeScheduleStatus {
    ACTIVE,
    PAUSED,
    EXPIRED
}
