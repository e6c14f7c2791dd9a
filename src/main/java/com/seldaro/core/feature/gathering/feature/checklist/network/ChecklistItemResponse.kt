package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.feature.gathering.feature.checklist.model.WeddingChecklistItem
import kotlinx.serialization.Serializable

/**
 * Response envelope of the single-item calls (`/create`, `/update`, `/toggle`, `/delete`).
 */
@Serializable
data class ChecklistItemResponse(
    val status: String = "",
    val message: String = "",
    val payload: WeddingChecklistItem? = null,
)
