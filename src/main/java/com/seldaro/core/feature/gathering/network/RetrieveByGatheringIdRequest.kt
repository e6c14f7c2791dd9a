/*
 * Serializable wrapper holding a single gathering identifier, encoded under the key gatheringId.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveByGatheringIdRequest(
    val gatheringId: String
)
