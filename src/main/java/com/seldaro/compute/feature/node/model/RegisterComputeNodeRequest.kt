/*
 * Holds a node's name, platform, hardware sizes, labels, job limit and agent version as a
 * kotlinx-serializable value.
 */
package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any absent key: empty strings, zero sizes, no
 * labels, two concurrent jobs.
 */
@Serializable
data class RegisterComputeNodeRequest(
    val name: String = "",
    val platform: String = "",
    val architecture: String = "",
    val cpuCores: Int = 0,
    val memoryMb: Int = 0,
    val labels: List<String> = emptyList(),
    val maxConcurrentJobs: Int = 2,
    val agentVersion: String = "",
)
