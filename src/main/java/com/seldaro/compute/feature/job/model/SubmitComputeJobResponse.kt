/*
 * Job-submission reply with the same shape as retrieval's; payload decodes as null when the JSON
 * omits it.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class SubmitComputeJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null
)
