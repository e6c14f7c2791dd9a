package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Job origin.
 */
@Serializable
enum class ComputeJobSource { API, UI, WEBHOOK, SCHEDULE, CLI, SDK }
