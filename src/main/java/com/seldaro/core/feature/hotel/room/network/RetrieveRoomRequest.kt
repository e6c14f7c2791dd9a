/*
 * Carries one required businessId; with no default, decoding fails when it is absent.
 */
package com.seldaro.core.feature.hotel.room.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRoomRequest(
    val businessId: String,
)
