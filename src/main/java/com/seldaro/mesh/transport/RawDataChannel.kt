package com.seldaro.mesh.transport

/**
 * The minimal byte pipe [PeerDataSession] needs: send a frame, watch for incoming frames,
 * check how much is still buffered (backpressure), and close.
 */
interface RawDataChannel {
    fun send(bytes: ByteArray)
    fun bufferedAmount(): Long
    fun close()
    var onMessage: ((ByteArray) -> Unit)?
}
