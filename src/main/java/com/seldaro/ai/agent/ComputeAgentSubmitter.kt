package com.seldaro.ai.agent

import com.seldaro.ai.platform.Logger
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import kotlin.coroutines.cancellation.CancellationException

/**
 * Submits a headless AI agent run to Seldaro Compute, either as a one-shot job or as a
 * recurring schedule.
 *
 * Submission is an injected suspend function so the encoding of the request is unit-testable
 * without a live network. The defaults call the shared compute network clients.
 */
class ComputeAgentSubmitter(
    private val submitJob: suspend (SubmitComputeJobRequest) -> String? = ::sdkSubmitJob,
    private val createSchedule: suspend (CreateComputeScheduleRequest) -> String? = ::sdkCreateSchedule,
) {

    /**
     * One-shot compute job when [schedule] is null, else a recurring compute schedule cron.
     * A null or blank id from the backend is returned as a failure.
     *
     * @param schedule cron expression for the compute scheduler.
     */
    suspend fun submit(
        prompt: String,
        repoUrl: String,
        model: String,
        schedule: String? = null,
    ): Result<ComputeSubmission> {
        // Blank inputs come back as a failed Result, not thrown, and stop before any network call.
        if (prompt.isBlank()) return Result.failure(IllegalArgumentException("prompt must not be blank"))
        if (repoUrl.isBlank()) return Result.failure(IllegalArgumentException("repoUrl must not be blank"))
        if (model.isBlank()) return Result.failure(IllegalArgumentException("model must not be blank"))
        return try {
            val scheduleExpr = schedule
            // Any non-null schedule, even a blank one, takes the schedule path; the cron text is
            // passed on as given.
            if (scheduleExpr != null) {
                val id = createSchedule(buildAgentScheduleRequest(prompt, repoUrl, model, scheduleExpr))
                // Injected submitters may return blank ids, so blank is rechecked here, not only
                // in the default bridges.
                if (id.isNullOrBlank()) {
                    Result.failure(IllegalStateException("Compute schedule creation failed (null response)"))
                } else {
                    Result.success(ComputeSubmission(id = id, kind = ComputeSubmission.Kind.Schedule))
                }
            } else {
                val jobId = submitJob(buildAgentJobRequest(prompt, repoUrl, model))
                if (jobId.isNullOrBlank()) {
                    Result.failure(IllegalStateException("Compute job submission failed (null response)"))
                } else {
                    Result.success(ComputeSubmission(id = jobId, kind = ComputeSubmission.Kind.Job))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only the message is logged; the exception itself goes back to the caller inside the
            // Result.
            Logger.w(TAG, "Compute submission failed: ${e.message}")
            Result.failure(e)
        }
    }

    private companion object {
        const val TAG = "ComputeAgentSubmitter"
    }
}
