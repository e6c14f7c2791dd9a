/*
 * Names socket events as an enum whose value strings cover connection lifecycle states plus the
 * join-room and ping messages.
 */
package com.seldaro.core.network.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocketEvent(
    val value: String
) {
    CONNECTING(value = "CONNECTING"),
    CONNECTED(value = "CONNECTED"),
    DISCONNECTING(value = "DISCONNECTING"),
    DISCONNECTED(value = "DISCONNECTED"),
    JOIN_ROOM(value = "JOIN_ROOM"),
    /**
     * SerialName makes PING serialize as lowercase "ping"; the other constants serialize under
     * their names, which equal their values.
     */
    @SerialName("ping")
    PING(value = "ping"),
}
