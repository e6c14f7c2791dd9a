/*
 * Adapts the platform Bluetooth printer service to the PrinterTransport contract and publishes
 * connection progress through a state flow. open connects on the IO dispatcher and moves state
 * from Connecting to Connected or Errored. write sends raw bytes one call at a time and marks
 * Errored on failure. close disconnects and resets to Disconnected. When no service exists, open
 * and write fail.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.driver.PrinterService
import com.seldaro.printing.driver.createBluetoothPrinterService
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class BluetoothTransport internal constructor(
    override val deviceId: DeviceId,
) : PrinterTransport {
    /**
     * Null when the platform provides no Bluetooth service; open and write then return failed
     * Results instead of throwing.
     */
    private val service: PrinterService? = createBluetoothPrinterService()
    private val writeMutex = Mutex()
    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()
    /**
     * Readback is false because read always returns no data.
     */
    override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = false,
        supportsStreaming = true,
        maxPayloadBytes = 4096,
    )

    /**
     * A refused connection comes back as a failed Result carrying the PrintError message, not as a
     * thrown exception.
     */
    override suspend fun open(): Result<Unit> = withContext(Dispatchers.IO) {
        val svc = service ?: return@withContext Result.failure(
            IllegalStateException(PrintError.Transport.UnsupportedOnPlatform("android", "bluetooth (no service)").message),
        )
        _state.value = TransportState.Connecting
        val ok = svc.connect(deviceId.identifier)
        if (ok) {
            _state.value = TransportState.Connected
            Result.success(Unit)
        } else {
            val error = PrintError.Transport.NotConnected
            _state.value = TransportState.Errored(error)
            Result.failure(IllegalStateException(error.message))
        }
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> {
        // The mutex stops concurrent writes from interleaving their bytes; each return inside
        // withLock exits write and releases the lock.
        writeMutex.withLock {
            val svc = service ?: return Result.failure(IllegalStateException(PrintError.Transport.NotConnected.message))
            val ok = svc.printRaw(bytes)
            return if (ok) {
                Result.success(Unit)
            } else {
                val error = PrintError.Transport.IoFailure("Bluetooth write failed")
                _state.value = TransportState.Errored(error)
                Result.failure(IllegalStateException(error.message))
            }
        }
    }

    // Reading is not supported over this transport; always yields no data.
    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.success(ByteArray(0))

    override suspend fun close() {
        try {
            service?.disconnect()
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutines still cancel, while other disconnect errors
            // are swallowed so the state still resets.
            if (e is CancellationException) throw e
        }
        _state.value = TransportState.Disconnected
    }
}
