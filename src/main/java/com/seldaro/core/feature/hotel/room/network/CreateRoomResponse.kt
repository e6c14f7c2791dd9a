/*
 * Create-room reply; a missing status or message decodes as an empty string, a missing payload as
 * null.
 */
package com.seldaro.core.feature.hotel.room.network

import com.seldaro.core.feature.hotel.room.model.Room
import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomResponse(
    val status: String = "",
    val message: String = "",
    val payload: Room? = null

)
