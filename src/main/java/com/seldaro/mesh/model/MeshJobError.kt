/*
 * Serializable error record for a mesh job, read from and written to JSON by
 * kotlinx.serialization; job_id is required, while code and message fall back to their defaults
 * when absent.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MeshJobError(
    @SerialName("job_id") val jobId: String,
    val code: String = "job_failed",
    val message: String = "",
)
