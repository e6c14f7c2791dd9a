/*
 * A PrinterTransport that can never connect: open moves the state to Errored with an
 * unsupported-on-platform error and returns a failure, write and read always fail with the same
 * message, and close does nothing.
 */
package com.seldaro.printing.transport

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WebUsbTransport(override val deviceId: DeviceId) : PrinterTransport {

    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    override val capabilities: TransportCapabilities = TransportCapabilities(false, false, 0)

    private val err = PrintError.Transport.UnsupportedOnPlatform("android", "web-usb (use usb://)")

    override suspend fun open(): Result<Unit> {
        // Setting the state before returning means anyone collecting state sees the error even if
        // the caller ignores the returned Result.
        _state.value = TransportState.Errored(err)
        return Result.failure(IllegalStateException(err.message))
    }

    override suspend fun write(bytes: ByteArray): Result<Unit> =
        Result.failure(IllegalStateException(err.message))

    override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.failure(IllegalStateException(err.message))

    override suspend fun close() = Unit
}
