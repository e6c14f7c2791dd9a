/*
 * Groups a job's metric points with an optional baseline evaluation loss, serialized with
 * snake_case keys.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MetricSeries(
    @SerialName("job_id") val jobId: String,
    val points: List<MetricPoint> = emptyList(),
    @SerialName("baseline_eval_loss") val baselineEvalLoss: Double? = null,
)
