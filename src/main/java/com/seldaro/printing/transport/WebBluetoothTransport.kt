/*
 * Stands in for Web Bluetooth on Android, where that transport cannot work. open sets the state to
 * Errored and returns a failure, write and read return the same failure, and close does nothing.
 * The capabilities advertise no readback, no streaming and a zero payload size.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * On Android, Web Bluetooth isn't applicable; every operation of this stub
 * fails with an [PrintError.Transport.UnsupportedOnPlatform] error.
 */
public class WebBluetoothTransport internal constructor(
    public override val deviceId: DeviceId,
) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    public override val state: StateFlow<TransportState> = _state.asStateFlow()

    public override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = false,
        supportsStreaming = false,
        maxPayloadBytes = 0,
    )

    private val err = PrintError.Transport.UnsupportedOnPlatform(
        platform = "android",
        transport = "web-bluetooth (use ble://)",
    )

    public override suspend fun open(): Result<Unit> {
        // Only open changes state, and since close does nothing it stays Errored from then on.
        _state.value = TransportState.Errored(err)
        return Result.failure(IllegalStateException(err.message))
    }

    public override suspend fun write(bytes: ByteArray): Result<Unit> =
        Result.failure(IllegalStateException(err.message))

    public override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.failure(IllegalStateException(err.message))

    public override suspend fun close(): Unit {
        // No-op — stub
    }
}
