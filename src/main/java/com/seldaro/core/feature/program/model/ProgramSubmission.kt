/*
 * Holds one user's submission for a program step, with its note, media and review state, as a
 * serializable record.
 */
package com.seldaro.core.feature.program.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.feed.model.MediaItem
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys, and a new submission starts
 * PENDING with empty reviewer fields and isDeleted 0.
 */
@Serializable
data class ProgramSubmission(
    val appId: String = "",
    val programId: String = "",
    val enrollmentId: String = "",
    val stepId: String = "",
    val userId: String = "",
    val note: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
    val reviewStatus: ProgramReviewStatus = ProgramReviewStatus.PENDING,
    val reviewedBy: String = "",
    val reviewNote: String = "",
    val isDeleted: Int = 0
) : BaseDataClass()
