/*
 * Holds one serializable signaling message for a job, with snake_case JSON keys for the multiword
 * fields.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field after kind defaults to null, so input JSON may omit those keys.
 */
@Serializable
data class MeshSignal(
    @SerialName("job_id")
    val jobId: String,
    val kind: MeshSignalKind,
    @SerialName("from_node_id")
    val fromNodeId: String? = null,
    @SerialName("to_node_id")
    val toNodeId: String? = null,
    val sdp: String? = null,
    val candidate: String? = null,
)
