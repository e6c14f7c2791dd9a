/*
 * Serializable request body carrying one gathering id, empty when absent.
 */
package com.seldaro.core.feature.gathering.feature.gift.network

import kotlinx.serialization.Serializable

@Serializable
data class GiftByGatheringRequest(val gatheringId: String = "")
