/*
 * Constant strings for hotel room operations: an API path prefix and one event name per room
 * action.
 */
package com.seldaro.core.feature.hotel.room.event

/**
 * The private constructor prevents instances, so the values are read only through the companion
 * object.
 */
class RoomEvent private constructor() {

    companion object {
        const val api = "/api/hotel/room/"
        const val create = "CREATE_ROOM"
        const val retrieve = "RETRIEVE_ROOM"
        const val update = "UPDATE_ROOM"
        const val updateStatus = "UPDATE_ROOM_STATUS"
        const val delete = "DELETE_ROOM"

    }
}
