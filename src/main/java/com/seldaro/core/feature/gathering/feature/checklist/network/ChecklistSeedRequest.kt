package com.seldaro.core.feature.gathering.feature.checklist.network

import kotlinx.serialization.Serializable

/**
 * Request body of the `/seed` call.
 */
@Serializable
internal data class ChecklistSeedRequest(
    val gatheringId: String = "",
)
