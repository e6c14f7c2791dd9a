/*
 * Serializable record of one attempt of a job on a node, holding its status, exit code, captured
 * output, timing and resource usage.
 */
package com.seldaro.compute.feature.execution.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a field still succeeds and fills that
 * field with its default.
 */
@Serializable
data class ComputeExecution(
    val jobId: String = "",
    val nodeId: String = "",
    val attemptNumber: Int = 1,
    val status: String = "RUNNING",
    val exitCode: Int = -1,
    val stdout: String = "",
    val stderr: String = "",
    val durationMs: Long = 0,
    val cpuUsagePercent: Double = 0.0,
    val memoryUsageMb: Long = 0,
    val startedAt: String = "",
    val completedAt: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
