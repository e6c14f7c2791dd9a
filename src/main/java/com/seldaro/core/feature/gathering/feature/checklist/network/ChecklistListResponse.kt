package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.feature.gathering.feature.checklist.model.WeddingChecklistItem
import kotlinx.serialization.Serializable

/**
 * Response envelope of the `/list` call.
 *
 * @property status outcome of the call.
 * @property message message accompanying the outcome.
 * @property event wrapping event description.
 * @property payload the checklist items.
 */
@Serializable
data class ChecklistListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<WeddingChecklistItem> = emptyList(),
)
