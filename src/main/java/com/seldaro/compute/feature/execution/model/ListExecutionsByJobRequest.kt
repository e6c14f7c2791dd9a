/*
 * Serializable request holding a job id, which decodes to an empty string when absent.
 */
package com.seldaro.compute.feature.execution.model

import kotlinx.serialization.Serializable

@Serializable
data class ListExecutionsByJobRequest(val jobId: String = "")
