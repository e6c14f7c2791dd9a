/*
 * Heartbeat payload that reports a node's free CPU, free memory in megabytes, running job IDs and
 * uptime.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val nodeId: String = "",
    val availableCpu: Int = 0,
    val availableMemoryMb: Int = 0,
    val currentJobs: List<String> = emptyList(),
    val uptimeSeconds: Long = 0L,
)
