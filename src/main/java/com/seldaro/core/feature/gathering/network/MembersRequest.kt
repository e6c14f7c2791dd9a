package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

/**
 * Request body carrying a gathering id.
 */
@Serializable
internal data class MembersRequest(
    val gatheringId: String,
)
