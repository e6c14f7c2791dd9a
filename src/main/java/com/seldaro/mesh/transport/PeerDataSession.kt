/*
 * Splits outgoing byte messages into headered chunks on a RawDataChannel and joins incoming chunks
 * back into whole messages. send holds a mutex for a whole message, so chunks of two local sends
 * are never interleaved, and before each chunk it may poll the channel's buffered amount. Incoming
 * frames reach onFrame through the callback installed at construction, are grouped by message id
 * in pending, and are pushed to an unbounded channel that inbound exposes as a flow. close shuts
 * the underlying channel and ends that flow.
 */
package com.seldaro.mesh.transport

import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Message framing over a single [RawDataChannel].
 *
 * Framing: each chunk carries a 13-byte header — u64 message_id, u32 chunk_index, u8 is_last —
 * followed by the chunk payload. Large messages split into chunks; receivers append chunks in
 * arrival order and emit the whole message on [inbound] once the last chunk arrives.
 *
 * Backpressure: once bufferedAmount reaches [highWaterMark], each send waits for it to drain to
 * [lowWaterMark], but only up to [maxBackpressureWaitMs] total — past that, throws instead of
 * waiting forever.
 */
class PeerDataSession(
    private val channel: RawDataChannel,
    private val maxMessageSize: Int = DEFAULT_MAX_MESSAGE_SIZE,
    private val highWaterMark: Long = DEFAULT_HIGH_WATER_MARK,
    private val lowWaterMark: Long = DEFAULT_LOW_WATER_MARK,
    private val backpressurePollMs: Long = DEFAULT_BACKPRESSURE_POLL_MS,
    private val maxBackpressureWaitMs: Long = DEFAULT_MAX_BACKPRESSURE_WAIT_MS,
) {
    init {
        require(maxMessageSize > HEADER_SIZE) { "maxMessageSize must exceed header size ($HEADER_SIZE)" }
    }

    /**
     * Unlimited capacity means trySend in onFrame is not refused for lack of room while the
     * channel is open.
     */
    private val incoming = Channel<ByteArray>(Channel.UNLIMITED)
    val inbound: Flow<ByteArray> = incoming.receiveAsFlow()

    /**
     * Incremented only while sendMutex is held, so each send gets its own id.
     */
    private var nextMessageId = 0L
    private val pending = mutableMapOf<Long, MutableList<ByteArray>>()
    private val sendMutex = Mutex()

    /**
     * Kotlin runs initializers in declaration order, so incoming and pending already exist when
     * the callback is installed here.
     */
    init {
        channel.onMessage = ::onFrame
    }

    suspend fun send(message: ByteArray) {
        sendMutex.withLock {
            // Example: with the default limit of 16384, payloadLimit is 16371, so a 40000-byte
            // message goes out as chunks 0–16371, 16371–32742 and 32742–40000, and only the third
            // sets isLast.
            val messageId = nextMessageId++
            val payloadLimit = maxMessageSize - HEADER_SIZE
            var offset = 0
            var index = 0
            while (true) {
                val end = minOf(offset + payloadLimit, message.size)
                // An empty message gives end == 0 == size on the first pass, so a single
                // header-only frame with isLast set is sent.
                val isLast = end == message.size
                // The buffer is checked again before every chunk, not once per message.
                awaitBackpressure()
                channel.send(frame(messageId, index, isLast, message, offset, end))
                offset = end
                index += 1
                if (offset >= message.size) break
            }
        }
    }

    fun close() {
        channel.close()
        incoming.close()
    }

    private suspend fun awaitBackpressure() {
        // Waiting starts only at or above the high mark but lasts until the buffer is at or below
        // the low mark, so the two thresholds give hysteresis.
        if (channel.bufferedAmount() < highWaterMark) return
        var waitedMs = 0L
        while (channel.bufferedAmount() > lowWaterMark) {
            // With the defaults, 16 ms polls reach 30000 ms after 1875 polls; the
            // IllegalStateException then leaves send, and withLock releases the mutex.
            if (waitedMs >= maxBackpressureWaitMs) {
                error("peer stalled: send buffer above ${lowWaterMark}B for ${waitedMs}ms")
            }
            delay(backpressurePollMs)
            waitedMs += backpressurePollMs
        }
    }

    private fun onFrame(raw: ByteArray) {
        // Frames shorter than the header are dropped without notice.
        if (raw.size < HEADER_SIZE) return // malformed; ignore
        val messageId = readLong(raw, 0)
        // Only the message id and the last flag are read; chunks are joined in arrival order, and
        // the chunk index in bytes 8 to 11 is not consulted.
        val isLast = (raw[12].toInt() and 1) == 1
        val payload = raw.copyOfRange(HEADER_SIZE, raw.size)
        val chunks = pending.getOrPut(messageId) { mutableListOf() }
        chunks.add(payload)
        if (isLast) {
            // The id is removed before emitting, so a later frame with the same id starts a new
            // message.
            pending.remove(messageId)
            incoming.trySend(concat(chunks))
        }
    }

    private fun frame(
        messageId: Long,
        chunkIndex: Int,
        isLast: Boolean,
        source: ByteArray,
        start: Int,
        end: Int,
    ): ByteArray {
        val payload = end - start
        val out = ByteArray(HEADER_SIZE + payload)
        writeLong(out, 0, messageId)
        writeInt(out, 8, chunkIndex)
        out[12] = if (isLast) 1 else 0
        // payload is zero for an empty message, so the copy is skipped.
        if (payload > 0) {
            source.copyInto(out, HEADER_SIZE, start, end)
        }
        return out
    }

    private fun concat(chunks: List<ByteArray>): ByteArray {
        val total = chunks.sumOf { it.size }
        val out = ByteArray(total)
        var offset = 0
        for (chunk in chunks) {
            chunk.copyInto(out, offset)
            offset += chunk.size
        }
        return out
    }

    /**
     * Writes big-endian, most significant byte first; readLong reverses this.
     */
    private fun writeLong(buf: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) {
            buf[offset + i] = (value ushr ((7 - i) * 8) and 0xFF).toByte()
        }
    }

    private fun writeInt(buf: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) {
            buf[offset + i] = (value ushr ((3 - i) * 8) and 0xFF).toByte()
        }
    }

    private fun readLong(buf: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 8) {
            // Masking with 0xFF drops the sign extension of each byte before it is shifted in.
            value = (value shl 8) or (buf[offset + i].toLong() and 0xFF)
        }
        return value
    }

    companion object {
        const val HEADER_SIZE = 13
        const val DEFAULT_MAX_MESSAGE_SIZE = 16 * 1024
        const val DEFAULT_HIGH_WATER_MARK = 1L shl 20 // 1 MiB
        const val DEFAULT_LOW_WATER_MARK = 1L shl 18 // 256 KiB
        const val DEFAULT_MAX_BACKPRESSURE_WAIT_MS = 30_000L

        private const val DEFAULT_BACKPRESSURE_POLL_MS = 16L
    }
}
