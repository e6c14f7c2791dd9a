package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Assigns one job to a mesh node, together with the transport used to reach it.
 */
@Serializable
data class MeshNodeAssignment(
    @SerialName("job_id")  val jobId: String,
    @SerialName("node_id") val nodeId: String,
    val transport: MeshTransport = MeshTransport.RELAY,
)
