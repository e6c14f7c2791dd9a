package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Request used when a job should be cancelled.
 */
@Serializable
data class CancelComputeJobRequest(
    val jobId: String = "",
)
