/*
 * Request body pairing a submission identifier with its review status and a reviewer note.
 */
package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.program.model.ProgramReviewStatus
import kotlinx.serialization.Serializable

/**
 * Defaults let fields missing from the JSON decode as empty strings and PENDING status.
 */
@Serializable
data class ReviewSubmissionRequest(
    val submissionId: String = "",
    val reviewStatus: ProgramReviewStatus = ProgramReviewStatus.PENDING,
    val reviewNote: String = ""
)
