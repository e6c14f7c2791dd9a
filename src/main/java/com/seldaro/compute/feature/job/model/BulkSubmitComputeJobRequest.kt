/*
 * Serializable batch of single-job submit requests, where a missing jobs field decodes to an empty
 * list.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
public data class BulkSubmitComputeJobRequest(
    public val jobs: List<SubmitComputeJobRequest> = emptyList(),
)
