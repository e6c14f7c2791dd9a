/*
 * Serializable request body that carries only the identifier of the job to retry.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class RetryComputeJobRequest(
    val jobId: String = ""
)
