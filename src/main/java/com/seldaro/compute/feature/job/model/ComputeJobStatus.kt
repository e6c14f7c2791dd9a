package com.seldaro.compute.feature.job.model

import kotlinx.serialization.Serializable

/**
 * Job lifecycle status.
 */
@Serializable
enum class ComputeJobStatus { QUEUED, ASSIGNED, RUNNING, SUCCESS, FAILED, CANCELLED, TIMEOUT, BLOCKED }
