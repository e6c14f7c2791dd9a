/*
 * Declares the socket client contract: an observable connection state, device and callback
 * properties, and calls to set up, start, join a room, send structured or raw frames, and
 * disconnect.
 */
package com.seldaro.core.network.socket

import com.seldaro.core.network.socket.model.SocketPayload
import kotlinx.coroutines.flow.StateFlow

interface ISeldaroSocketClient {
    val connectionState: StateFlow<SocketConnectionState>
    var deviceId: String
    var clientConnected: Boolean
    var onNewMessage: () -> Unit
    var onReconnected: (() -> Unit)?
    var onRawEvent: ((String) -> Unit)?

    fun setup()
    /**
     * Only start suspends; the other operations are plain calls.
     */
    suspend fun start()
    fun joinRoom(id: String)
    fun ensureConnected()
    fun sendEvent(data: SocketPayload)
    fun sendRaw(text: String)
    fun disconnect()
}
