/*
 * Serializable bulk-submit reply with a status, a message and the returned jobs, where absent
 * fields decode to empty values.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

@Serializable
public data class BulkSubmitComputeJobResponse(
    public val status: String = "",

    public val message: String = "",

    public val payload: List<ComputeJob> = emptyList(),
)
