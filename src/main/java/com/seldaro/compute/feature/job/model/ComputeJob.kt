/*
 * Holds one compute job record as a serializable data class: what to run (command, arguments,
 * working directory, environment, container image), the resources and platform it needs, its queue
 * state, retries, results and billing fields. Every property has a default, so payloads missing
 * fields still deserialize.
 */
package com.seldaro.compute.feature.job.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A new instance starts QUEUED with retryCount 0 against maxRetries 2, exitCode -1, priority 5,
 * one CPU and 512 MB, and isDeleted 0 held as an Int.
 */
@Serializable
data class ComputeJob(
    val jobId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val type: String = "COMMAND",
    val command: String = "",
    val args: List<String> = listOf(),
    val workingDirectory: String = "",
    val environmentVariables: Map<String, String> = mapOf(),
    val dockerImage: String = "",
    val timeout: Long = 300000L,
    val requiredCpu: Int = 1,
    val requiredMemoryMb: Int = 512,
    val requiredPlatform: String = "",
    val labels: List<String> = listOf(),
    val priority: Int = 5,
    val status: String = "QUEUED",
    val assignedNodeId: String = "",
    val retryCount: Int = 0,
    val maxRetries: Int = 2,
    val exitCode: Int = -1,
    val outputUrl: String = "",
    val artifactUrls: List<String> = listOf(),
    val errorMessage: String = "",
    val queuedAt: String = "",
    val startedAt: String = "",
    val completedAt: String = "",
    val creditCost: Long = 0,
    val walletId: String = "",
    val source: String = "API",
    val callbackUrl: String = "",
    val tags: List<String> = listOf(),
    val metadata: Map<String, String> = mapOf(),
    val dependsOnJobIds: List<String> = listOf(),
    val isDeleted: Int = 0,
) : BaseDataClass()
