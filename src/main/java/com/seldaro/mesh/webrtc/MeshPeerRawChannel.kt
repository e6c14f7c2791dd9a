/*
 * Bridges a MeshPeer's data channel to the RawDataChannel interface, sending inbound bytes to
 * onMessage and outbound calls to the peer.
 */
package com.seldaro.mesh.webrtc

import com.seldaro.mesh.transport.RawDataChannel

/** Adapts a [MeshPeer] to the engine's [RawDataChannel]. */
class MeshPeerRawChannel(private val peer: MeshPeer) : RawDataChannel {
    override var onMessage: ((ByteArray) -> Unit)? = null

    init {
        // onMessage is read when each message arrives, so it can be set after construction. This
        // replaces any message handler already on the peer.
        peer.onDataChannelMessage = { bytes -> onMessage?.invoke(bytes) }
    }

    override fun send(bytes: ByteArray) {
        peer.send(bytes)
    }

    override fun bufferedAmount(): Long = peer.bufferedAmount()

    override fun close() {
        peer.close()
    }
}
