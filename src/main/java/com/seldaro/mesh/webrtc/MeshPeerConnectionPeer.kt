/*
 * Exposes a MeshPeerConnection as a MeshPeer by forwarding every call and property to the wrapped
 * connection, keeping no state of its own. The connection holds its callbacks as nullable values,
 * while MeshPeer declares them non-null. Each getter therefore returns a no-op lambda when nothing
 * is set, and each setter writes straight through, so a handler set here or directly on the
 * connection fills the same slot.
 */
package com.seldaro.mesh.webrtc

import com.seldaro.core.feature.call.model.IceServer

/** Bridges a [MeshPeerConnection] into the [MeshPeer] shape. */
class MeshPeerConnectionPeer(private val pc: MeshPeerConnection) : MeshPeer {
    override val supportsDataChannel: Boolean get() = pc.supportsDataChannel
    override fun initialize(iceServers: List<IceServer>) = pc.initialize(iceServers)
    override suspend fun createOffer(): String = pc.createOffer()
    override suspend fun createAnswer(remoteSdp: String): String = pc.createAnswer(remoteSdp)
    override suspend fun setRemoteDescription(sdp: String, isOffer: Boolean) = pc.setRemoteDescription(sdp, isOffer)
    override fun addIceCandidate(candidate: String) = pc.addIceCandidate(candidate)
    /**
     * Reading an unset handler builds a new empty lambda on each call, so callers can invoke it
     * without a null check but should not compare it by identity.
     */
    override var onIceCandidate: (String) -> Unit
        get() = pc.onIceCandidate ?: {}
        set(value) { pc.onIceCandidate = value }
    override var onStateChange: (String) -> Unit
        get() = pc.onStateChange ?: {}
        set(value) { pc.onStateChange = value }
    override fun createDataChannel(label: String) = pc.createDataChannel(label)
    override var onDataChannelOpen: () -> Unit
        get() = pc.onDataChannelOpen ?: {}
        set(value) { pc.onDataChannelOpen = value }
    override var onDataChannelMessage: (ByteArray) -> Unit
        get() = pc.onDataChannelMessage ?: {}
        set(value) { pc.onDataChannelMessage = value }
    override var onRemoteDataChannel: () -> Unit
        get() = pc.onRemoteDataChannel ?: {}
        set(value) { pc.onRemoteDataChannel = value }
    override var onClosed: () -> Unit
        get() = pc.onClosed ?: {}
        set(value) { pc.onClosed = value }
    override fun send(bytes: ByteArray): Boolean = pc.send(bytes)
    override fun bufferedAmount(): Long = pc.bufferedAmount()
    override fun close() = pc.close()
}
