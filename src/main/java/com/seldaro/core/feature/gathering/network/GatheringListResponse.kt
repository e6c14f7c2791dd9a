package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.Gathering
import kotlinx.serialization.Serializable

/**
 * Response envelope whose `payload` carries a list of [Gathering] entries.
 */
@Serializable
data class GatheringListResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<Gathering> = emptyList(),
)
