package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply to a start request: the `job_id`, the current [state], whether the start was [replayed],
 * and the SSE `stream_url`/`events_url` locations.
 */
@Serializable
data class StartResult(
    @SerialName("job_id") val jobId: String,
    val state: JobState,
    val replayed: Boolean = false,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("events_url") val eventsUrl: String? = null,
) {
    companion object {
        /**
         * Both SSE paths are built from the same job id, which is inserted as given, so stream and
         * events always point at one job.
         */
        fun forJob(jobId: String, state: JobState, replayed: Boolean = false) = StartResult(
            jobId = jobId,
            state = state,
            replayed = replayed,
            streamUrl = "/v1/train/jobs/$jobId/stream",
            eventsUrl = "/v1/train/jobs/$jobId/events",
        )
    }
}
