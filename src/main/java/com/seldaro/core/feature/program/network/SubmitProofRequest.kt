package com.seldaro.core.feature.program.network

import com.seldaro.core.feature.feed.model.MediaItem
import kotlinx.serialization.Serializable

/** Request body for submitting proof for a program step. */
@Serializable
data class SubmitProofRequest(
    val programId: String = "",
    val stepId: String = "",
    val note: String = "",
    val mediaItems: List<MediaItem> = emptyList(),
)
