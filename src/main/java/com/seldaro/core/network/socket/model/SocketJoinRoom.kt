/*
 * Serializable join-room message whose event defaults to the JOIN_ROOM value, sent with a device
 * id.
 */
package com.seldaro.core.network.socket.model

import kotlinx.serialization.Serializable

@Serializable
data class SocketJoinRoom(
    val event: String = SocketEvent.JOIN_ROOM.value,
    val deviceId: String = ""
)
