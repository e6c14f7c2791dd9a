/*
 * Models a response envelope carrying at most one program submission.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramSubmission
import kotlinx.serialization.Serializable

/**
 * An absent payload key decodes to null.
 */
@Serializable
data class ProgramSubmissionResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: ProgramSubmission? = null,
)
