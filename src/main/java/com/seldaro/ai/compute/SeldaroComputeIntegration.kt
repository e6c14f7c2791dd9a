/*
 * Loads the Compute Koin module and wraps job submission: a tool name and prompt become a
 * fixed-shape request, the supplied view model submits it, and a callback receives the outcome.
 */
package com.seldaro.ai.compute

import com.seldaro.compute.di.computeModule
import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import org.koin.core.context.loadKoinModules

/**
 * Entry point to install the Compute SDK inside Seldaro AI.
 */
object SeldaroComputeIntegration {

    fun install() {
        loadKoinModules(computeModule)
    }

    /**
     * Convenience helper to submit an inference job to Compute behind the scenes.
     */
    fun runInferenceOnCompute(
        toolName: String,
        prompt: String,
        labels: List<String> = listOf("gpu"),
        viewModel: ComputeJobViewModel,
        onSubmitted: (ComputeJob?) -> Unit
    ) {
        // The prompt is the sole argument; job type, priority 7, source and origin tag are fixed,
        // and only labels vary (default just "gpu").
        val request = SubmitComputeJobRequest(
            jobType = "AI_TOOL",
            command = toolName,
            arguments = listOf(prompt),
            labels = labels,
            priority = 7,
            source = "SDK",
            inputData = mapOf("origin" to "seldaro-ai")
        )
        // On success the callback gets the view model's currentJob at that moment; on failure it
        // gets null.
        viewModel.submitJob(request) { success ->
            onSubmitted(if (success) viewModel.currentJob.value else null)
        }
    }
}
