/*
 * Serializable job result keyed by the job_id field; a missing status decodes as DONE and a
 * missing usage as MeshUsage().
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InferenceResultEnvelope(
    @SerialName("job_id") val jobId: String,
    val status: MeshJobStatus = MeshJobStatus.DONE,
    val usage: MeshUsage = MeshUsage(),
)
