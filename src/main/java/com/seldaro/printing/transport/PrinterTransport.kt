package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import kotlinx.coroutines.flow.StateFlow

/**
 * Minimal, vendor-neutral byte-pipe to a single printer.
 *
 * The [PrinterTransport] abstraction is the seam between **protocol encoders** and
 * **physical I/O**. Encoders never type-check the transport; they produce bytes that
 * any conformant implementation can deliver.
 *
 * Implementations MUST:
 *  * Emit [state] transitions deterministically — no silent reconnect lies.
 *  * Be **coroutine-cancellation-cooperative** — every suspend point honours the
 *    enclosing scope's cancellation.
 *
 * Concurrency: implementations are responsible for serialising writes where the
 * underlying channel requires it. Callers may invoke [write] from multiple coroutines
 * without external synchronisation.
 */
interface PrinterTransport {

    /** Stable identifier of the device this transport was constructed for. */
    val deviceId: DeviceId

    /** Capabilities of this transport. */
    val capabilities: TransportCapabilities

    /** Hot stream of connection-state transitions. Replays the current value to new collectors. */
    val state: StateFlow<TransportState>

    /** Opens the underlying channel. */
    suspend fun open(): Result<Unit>

    /**
     * Writes [bytes] to the channel as a single contiguous I/O operation. The
     * implementation MUST NOT split or reorder the bytes; protocol state machines
     * assume the buffer arrives intact.
     *
     * Success is a **transport ack**, not a physical-printer ack.
     */
    suspend fun write(bytes: ByteArray): Result<Unit>

    /**
     * Reads up to [maxBytes] from the channel, waiting up to [timeoutMs] milliseconds.
     *
     * @param maxBytes Maximum bytes to read (default 64).
     * @param timeoutMs How long to wait for at least one byte (default 500 ms).
     */
    suspend fun read(maxBytes: Int = 64, timeoutMs: Long = 500L): Result<ByteArray>

    /** Closes the underlying channel and releases its resources. */
    suspend fun close()
}
