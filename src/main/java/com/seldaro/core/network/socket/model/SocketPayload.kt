/*
 * Serializable message holding only an event name, as a plain string rather than a SocketEvent.
 */
package com.seldaro.core.network.socket.model

import kotlinx.serialization.Serializable

@Serializable
data class SocketPayload(
    val event: String = ""
)
