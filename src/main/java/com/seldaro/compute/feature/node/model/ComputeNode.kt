/*
 * Holds one compute node's identity, capacity, current jobs and lifetime counters as an immutable
 * value that kotlinx.serialization can encode and decode.
 */
package com.seldaro.compute.feature.node.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that leaves out a key still succeeds: status
 * falls back to OFFLINE, maxConcurrentJobs to 2, and every other property to an empty string, an
 * empty list or zero.
 */
@Serializable
data class ComputeNode(
    val nodeId: String = "",
    val name: String = "",
    val status: String = "OFFLINE",
    val platform: String = "",
    val architecture: String = "",
    val cpuCores: Int = 0,
    val memoryMb: Int = 0,
    val availableCpu: Int = 0,
    val availableMemoryMb: Int = 0,
    val labels: List<String> = emptyList(),
    val currentJobs: List<String> = emptyList(),
    val maxConcurrentJobs: Int = 2,
    val lastHeartbeat: String = "",
    val ipAddress: String = "",
    val agentVersion: String = "",
    val apiKeyHash: String = "",
    val totalJobsCompleted: Long = 0,
    val totalJobsFailed: Long = 0,
    val uptimeSeconds: Long = 0,
    val businessId: String = "",
    val ownerUserId: String = "",
    val fleet: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
