/*
 * Holds one mesh node's identity, the models it serves and its live load as a serializable record
 * whose snake_case keys map through SerialName, with defaults for any field the input omits.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A mesh node with the models it serves and its current load.
 */
@Serializable
data class MeshNode(
    @SerialName("node_id") val nodeId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("app_id") val appId: String,
    @SerialName("org_id") val orgId: String? = null,
    @SerialName("device_id") val deviceId: String,

    val platform: MeshPlatform = MeshPlatform.UNKNOWN,
    val tier: MeshTier = MeshTier.GENERAL,
    val contributes: Boolean = false,
    val fleet: Boolean = false,
    val models: List<String> = emptyList(),

    @SerialName("max_concurrent") val maxConcurrent: Int = 1,
    @SerialName("current_load") val currentLoad: Int = 0,

    val status: MeshNodeStatus = MeshNodeStatus.ONLINE,
    @SerialName("last_heartbeat") val lastHeartbeat: Long = 0L,

    val capabilities: MeshCapabilities = MeshCapabilities(),
) {
    /**
     * True only while ONLINE and load is under the cap; with the default cap of 1, a load of 0
     * gives true and a load of 1 gives false.
     */
    val hasFreeSlot: Boolean get() = status == MeshNodeStatus.ONLINE && currentLoad < maxConcurrent

    /**
     * Exact, case-sensitive match against the list, so an empty list serves nothing.
     */
    fun serves(model: String): Boolean = model in models
}
