package com.seldaro.compute.feature.schedule.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.Serializable

/**
 * Response carrying the ComputeJob created by running a schedule now.
 */
@Serializable
data class RunNowResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null
)
