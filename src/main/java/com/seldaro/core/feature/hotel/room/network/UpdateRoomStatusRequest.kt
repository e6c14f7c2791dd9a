/*
 * Serializable request pairing a room id with a required status string.
 */
package com.seldaro.core.feature.hotel.room.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoomStatusRequest(
    val id: String,
    val status: String
)
