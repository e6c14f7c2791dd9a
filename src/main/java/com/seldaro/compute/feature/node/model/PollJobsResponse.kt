/*
 * Decoded reply to a job poll, carrying a status, a message and a ComputeJob list; any field
 * missing from the input decodes as empty.
 */
package com.seldaro.compute.feature.node.model

import com.seldaro.compute.feature.job.model.ComputeJob
import kotlinx.serialization.Serializable

@Serializable
data class PollJobsResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeJob> = emptyList()
)
