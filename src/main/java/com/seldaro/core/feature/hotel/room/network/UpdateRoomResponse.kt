/*
 * Holds a room-update reply; the defaults let status, message and payload be absent when decoded.
 */
package com.seldaro.core.feature.hotel.room.network

import com.seldaro.core.feature.hotel.room.model.Room
import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoomResponse(
    val status: String = "",
    val message: String = "",
    val payload: Room? = null
)
