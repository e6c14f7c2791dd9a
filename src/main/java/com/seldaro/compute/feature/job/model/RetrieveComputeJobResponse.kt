/*
 * Job-retrieval reply where every field has a default, so keys missing from the JSON still decode.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveComputeJobResponse(
    val status: String = "",
    val message: String = "",
    val payload: ComputeJob? = null
)
