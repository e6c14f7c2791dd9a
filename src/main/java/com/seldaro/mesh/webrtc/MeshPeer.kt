package com.seldaro.mesh.webrtc

import com.seldaro.core.feature.call.model.IceServer

/**
 * A mesh-track WebRTC peer connection with a data channel.
 */
interface MeshPeer {
    /** Whether this platform's transport actually opens a data channel. */
    val supportsDataChannel: Boolean
    /**
     * Assigning any callback var below replaces the previous handler; it does not add another
     * listener.
     */
    fun initialize(iceServers: List<IceServer>)
    suspend fun createOffer(): String
    suspend fun createAnswer(remoteSdp: String): String
    suspend fun setRemoteDescription(sdp: String, isOffer: Boolean)
    fun addIceCandidate(candidate: String)

    var onIceCandidate: (String) -> Unit

    /** Connection-state callback, called with the new state name. */
    var onStateChange: (String) -> Unit

    /** Called on the OFFERER to create the data channel (the answerer receives it via [onRemoteDataChannel]). */
    fun createDataChannel(label: String)

    /** Fired on the OFFERER once its data channel has opened. */
    var onDataChannelOpen: () -> Unit

    /** Fired with an incoming message (on either side). */
    var onDataChannelMessage: (ByteArray) -> Unit

    /** Fired on the ANSWERER when the offerer's data channel arrives. */
    var onRemoteDataChannel: () -> Unit

    /** Fired when the data channel closes. */
    var onClosed: () -> Unit

    /** Sends one binary chunk over the data channel. Returns false if it wasn't accepted. */
    fun send(bytes: ByteArray): Boolean

    /** The not-yet-sent payload bytes queued on the data channel. */
    fun bufferedAmount(): Long

    /**
     * Implementations are expected to end the data channel too, since close is the only teardown
     * the interface offers.
     */
    fun close()
}
