/*
 * Retrieve-room reply holding a list of rooms; a missing payload decodes as an empty list, not
 * null.
 */
package com.seldaro.core.feature.hotel.room.network

import com.seldaro.core.feature.hotel.room.model.Room
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveRoomResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Room> = emptyList()

)
