/*
 * Serializable heartbeat payload keyed by node_id; every field except nodeId has a default, so
 * decoding requires only node_id.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeshHeartbeat(
    @SerialName("node_id") val nodeId: String,
    @SerialName("current_load") val currentLoad: Int = 0,
    val status: MeshNodeStatus = MeshNodeStatus.ONLINE,
    val models: List<String> = emptyList()
)
