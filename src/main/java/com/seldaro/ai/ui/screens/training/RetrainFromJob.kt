package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.MutableState

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.failureOf

import java.util.concurrent.CancellationException

/**
 * Resolves a job's spec and opens the wizard to *retrain from it*. The detail
 * fetch goes through the environment's controller for the host.
 */
private suspend fun retrainFromJob(
    environment: TrainingEnvironment,
    host: TrainingHost,
    request: TrainingRequest.RetrainFrom,
    requestError: MutableState<JobFailure?>,
    wizard: MutableState<WizardLaunch?>,
) {
    // Cancellation propagates; any other exception becomes a failed result.
    val result: Result<TrainingJobDetail?> = try {
        Result.success(environment.controllerFor(host).get(request.jobId))
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops here instead of reporting the cancellation as a
        // job failure.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    result
        .onSuccess { detail ->
            val spec = detail?.spec
            // A missing detail and a detail without a spec both report job_not_found.
            if (spec == null) {
                requestError.value = FailureCodes.failure(
                    "job_not_found",
                    "The run ${request.jobId} (or its spec) is not on ${environment.label(host)}.",
                )
            } else {
                // detail is non-null here, since spec was read from it.
                retrain(wizard, host, detail, request.modelId)
            }
        }
        .onFailure { requestError.value = failureOf(it) }
}
