package com.seldaro.compute.feature.node.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when the payload omits any field.
 */
@Serializable
data class SubmitJobResultRequest(
    val jobId: String = "",
    val nodeId: String = "",
    /** Exit code from the command; −1 when none was reported. */
    val exitCode: Int = -1,
    val stdout: String = "",
    val stderr: String = "",
    val durationMs: Long = 0,
    val artifactUrls: List<String> = emptyList(),
    val errorMessage: String = "",
)
