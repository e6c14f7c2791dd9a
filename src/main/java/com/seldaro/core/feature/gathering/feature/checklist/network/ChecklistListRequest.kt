package com.seldaro.core.feature.gathering.feature.checklist.network

import kotlinx.serialization.Serializable

/**
 * Request body of the `/list` call.
 */
@Serializable
internal data class ChecklistListRequest(
    val gatheringId: String = "",
)
