package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Body of POST /jobs/submit (and each entry of a bulk submit). Every field has a default, so a
 * caller sets only what its job needs.
 */
@Serializable
data class SubmitComputeJobRequest(
    val jobType: String = "COMMAND",
    val command: String = "",
    val arguments: List<String> = emptyList(),
    val labels: List<String> = emptyList(),
    val priority: Int = 5,
    val source: String = "API",
    val inputData: Map<String, String> = emptyMap(),
)
