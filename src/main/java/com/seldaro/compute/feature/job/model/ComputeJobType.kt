package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Supported execution abstractions for a compute job.
 */
@Serializable
enum class ComputeJobType { COMMAND, DOCKER, GITHUB_ACTION, AI_TOOL }
