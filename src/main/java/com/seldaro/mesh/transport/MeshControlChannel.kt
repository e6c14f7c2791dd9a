package com.seldaro.mesh.transport

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Control channel exchanging JSON event frames.
 *
 * Outgoing frames are sent with [send]; inbound frames arrive on [frames].
 */
public interface MeshControlChannel {
    /** Send a frame with the given event name and JSON payload. */
    public fun send(event: String, payloadJson: String)

    /** Inbound frames. */
    public val frames: SharedFlow<MeshFrame>

    /**
     * The session epoch reported by the other side. Defaults to a constant
     * flow holding 0.
     */
    public val sessionEpoch: StateFlow<Long> get() = NoEpoch

    public suspend fun connect()

    public fun close()

    private companion object {
        // One shared flow serves every implementation that keeps the default getter. It is private
        // and never written here, so callers always see 0.
        val NoEpoch: StateFlow<Long> = MutableStateFlow(0L)
    }
}
