/*
 * Models a response envelope carrying many program submissions.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramSubmission
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional; absent ones decode as empty.
 */
@Serializable
data class ProgramSubmissionListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<ProgramSubmission> = emptyList(),
)
