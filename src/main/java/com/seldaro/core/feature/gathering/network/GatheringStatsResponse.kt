/*
 * Decodes a stats reply. Every field has a default, so missing keys become empty strings or a null
 * GatheringStats payload.
 */
package com.seldaro.core.feature.gathering.network

import com.seldaro.core.feature.gathering.model.GatheringStats
import kotlinx.serialization.Serializable

@Serializable
data class GatheringStatsResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: GatheringStats? = null,
)
