/*
 * Serializable record holding a job_id and a reason, where reason defaults to no_node_available if
 * the JSON omits it.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class MeshNoNode(
    @SerialName("job_id") val jobId: String,
    val reason: String = "no_node_available",
)
