@file:JvmName("ComputeAgentSubmitterKt")

package com.seldaro.ai.agent

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.compute.feature.schedule.network.ComputeScheduleNetwork
import kotlinx.coroutines.CompletableDeferred

/**
 * The job and schedule requests both run this command; changing it changes what Compute executes.
 */
internal const val COMPUTE_AGENT_COMMAND = "seldaro-ai-agent"

/**
 * Used both as the request label and as the job's inputData "kind".
 */
internal const val COMPUTE_AGENT_LABEL = "ai-agent"

// Bridges the callback-style network client: completes with the job id, or null if missing or blank.
internal suspend fun sdkSubmitJob(request: SubmitComputeJobRequest): String? {
    val deferred = CompletableDeferred<String?>()
    // A null response, a null payload or a blank id all complete the deferred with null.
    ComputeJobNetwork.shared().submitJob(request) { response: SubmitComputeJobResponse? ->
        deferred.complete(response?.payload?.jobId?.takeIf { it.isNotBlank() })
    }
    // Suspends the caller until the network callback completes the deferred.
    return deferred.await()
}

// Bridges the callback-style network client: completes with the schedule id, or null if missing or blank.
internal suspend fun sdkCreateSchedule(request: CreateComputeScheduleRequest): String? {
    val deferred = CompletableDeferred<String?>()
    // A null response, a null payload or a blank id all complete the deferred with null.
    ComputeScheduleNetwork.shared().createSchedule(request) { response: ScheduleResponse? ->
        deferred.complete(response?.payload?.scheduleId?.takeIf { it.isNotBlank() })
    }
    return deferred.await()
}

/**
 * Keep these arguments identical to the schedule request so both paths run the same agent
 * invocation.
 */
internal fun buildAgentJobRequest(prompt: String, repoUrl: String, model: String): SubmitComputeJobRequest =
    SubmitComputeJobRequest(
        jobType = "AI_TOOL",
        command = COMPUTE_AGENT_COMMAND,
        // Agent CLI flags: prompt, repo, model, output directory.
        arguments = listOf("--prompt", prompt, "--repo", repoUrl, "--model", model, "--output-dir", "."),
        labels = listOf(COMPUTE_AGENT_LABEL),
        source = "SDK",
        inputData = mapOf("kind" to COMPUTE_AGENT_LABEL, "model" to model),
    )

/** Recurring headless agent run on the given cron expression. */
internal fun buildAgentScheduleRequest(
    prompt: String,
    repoUrl: String,
    model: String,
    cronExpression: String,
): CreateComputeScheduleRequest =
    CreateComputeScheduleRequest(
        name = "ai-agent: " + prompt.take(48).trim(),
        description = "Scheduled Seldaro AI headless agent run",
        cronExpression = cronExpression,
        jobType = "AI_TOOL",
        command = COMPUTE_AGENT_COMMAND,
        // Same agent CLI flags as the job path: prompt, repo, model, output directory.
        args = listOf("--prompt", prompt, "--repo", repoUrl, "--model", model, "--output-dir", "."),
        labels = listOf(COMPUTE_AGENT_LABEL),
    )
