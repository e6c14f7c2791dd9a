package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeFully

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * TCP transport via Ktor `SelectorManager` for `tcp://host:port` device IDs.
 */
class TcpTransport(
    override val deviceId: DeviceId,
    private val connectTimeoutMs: Long = 5_000,
) : PrinterTransport {

    /**
     * Goes Connecting, then Connected or Errored in open(); write() can set Errored; close()
     * always ends at Disconnected.
     */
    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    override val capabilities: TransportCapabilities = TransportCapabilities(true, true, null)

    /**
     * These four handles are set only by a successful open() and reset to null by close(); a null
     * channel is what write() and read() treat as not connected.
     */
    private var selector: SelectorManager? = null
    private var socket: Socket? = null
    private var readChannel: ByteReadChannel? = null
    private var writeChannel: ByteWriteChannel? = null
    /**
     * Serialises writers so that the bytes of two concurrent write() calls are not interleaved on
     * the socket.
     */
    private val writeMutex = Mutex()

    init {
        // Throws IllegalArgumentException at construction, so an instance always holds a tcp
        // device ID.
        require(deviceId.scheme == "tcp") {
            "TcpTransport requires tcp:// scheme; got $deviceId"
        }
    }

    override suspend fun open(): Result<Unit> {
        _state.value = TransportState.Connecting
        val target = deviceId.identifier  // host:port
        val parts = target.split(":")
        if (parts.size != 2) {
            val err = PrintError.Transport.IoFailure("Invalid tcp DeviceId: $deviceId")
            _state.value = TransportState.Errored(err)
            return Result.failure(IllegalArgumentException(err.message))
        }
        val host = parts[0]
        // A non-numeric port falls back to 9100.
        val port = parts[1].toIntOrNull() ?: 9100
        return try {
            // On timeout this block yields null instead of throwing, which sends control to the
            // run branch below.
            withTimeoutOrNull(connectTimeoutMs) {
                val sm = SelectorManager(Dispatchers.Default)
                // Each handle is stored as soon as it exists, so a timeout or exception partway
                // through still lets close() release it.
                selector = sm
                val sock = aSocket(sm).tcp().connect(host, port)
                socket = sock
                readChannel = sock.openReadChannel()
                writeChannel = sock.openWriteChannel(autoFlush = false)
                _state.value = TransportState.Connected
                Result.success(Unit)
            } ?: run {
                close()
                val err = PrintError.Transport.Timeout
                // Set after close(), so the Disconnected state that close() writes does not hide
                // the timeout.
                _state.value = TransportState.Errored(err)
                Result.failure(IllegalStateException(err.message))
            }
        } catch (c: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a failed Result.
            throw c
        } catch (t: Throwable) {
            close()
            val err = PrintError.Transport.IoFailure(t.message ?: "unknown")
            _state.value = TransportState.Errored(err)
            Result.failure(t)
        }
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> {
        val ch = writeChannel ?: return Result.failure(
            IllegalStateException(PrintError.Transport.NotConnected.message),
        )
        return writeMutex.withLock {
            try {
                ch.writeFully(bytes, 0, bytes.size)
                // The write channel was opened with autoFlush off, so without this flush the bytes
                // could stay buffered.
                ch.flush()
                Result.success(Unit)
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                val err = PrintError.Transport.IoFailure(t.message ?: "write failed")
                _state.value = TransportState.Errored(err)
                Result.failure(t)
            }
        }
    }

    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> {
        val ch = readChannel ?: return Result.failure(
            IllegalStateException(PrintError.Transport.NotConnected.message),
        )
        return try {
            val buf = ByteArray(maxBytes)
            // A timeout gives -1, as does end of stream; both become an empty array. With maxBytes
            // 64 and 10 bytes received, a 10-byte copy is returned.
            val got = withTimeoutOrNull(timeoutMs) {
                ch.readAvailable(buf, 0, maxBytes)
            } ?: -1
            Result.success(if (got <= 0) ByteArray(0) else buf.copyOf(got))
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun close() {
        try {
            // Flushing before the socket closes pushes out any buffered bytes first; a failure
            // here is swallowed so cleanup still runs.
            writeChannel?.flush()
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // Flush failures are ignored while closing.
        }
        try {
            socket?.close()
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            // Close failures are ignored.
        }
        selector?.close()
        // Clearing the fields makes later write() and read() calls report not connected.
        socket = null
        readChannel = null
        writeChannel = null
        selector = null
        _state.value = TransportState.Disconnected
    }
}
