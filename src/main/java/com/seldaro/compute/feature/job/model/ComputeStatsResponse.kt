/*
 * Serializable snapshot of job counts by state, online nodes and credits used, with a status and
 * message.
 */
package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode as empty strings or zero.
 */
@Serializable
data class ComputeStatsResponse(
    val status: String = "",
    val message: String = "",
    val totalJobs: Long = 0,
    val queuedJobs: Long = 0,
    val runningJobs: Long = 0,
    val completedJobs: Long = 0,
    val failedJobs: Long = 0,
    val onlineNodes: Long = 0,
    val totalCreditsUsed: Long = 0
)
