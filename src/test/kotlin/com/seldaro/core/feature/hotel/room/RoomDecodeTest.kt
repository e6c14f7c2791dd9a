/*
 * A create-room reply that echoes the saved room, with an _id field and an amenities string array,
 * decodes through AppJson into CreateRoomResponse, and the amenities keep their order.
 */
package com.seldaro.core.feature.hotel.room

import com.seldaro.core.feature.hotel.room.network.CreateRoomResponse
import com.seldaro.core.network.AppJson
import org.junit.Assert.assertEquals
import org.junit.Test

class RoomDecodeTest {

    @Test
    fun createdRoomEchoedWithAmenityListDecodes() {
        val body = """{"status":"SUCCESS","message":"Created","payload":{"_id":"r1","businessId":"b1","roomNumber":"101","amenities":["WiFi","TV"]}}"""
        val room = AppJson.json.decodeFromString(CreateRoomResponse.serializer(), body).payload!!
        assertEquals(listOf("WiFi", "TV"), room.amenities)
    }
}
