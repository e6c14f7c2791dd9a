/*
 * Serializable request carrying a single job ID, which is empty when omitted.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeJobRequest(
    val jobId: String = "",
)
