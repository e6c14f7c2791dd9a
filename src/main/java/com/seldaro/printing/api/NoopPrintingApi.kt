/*
 * Gives PrintingApi a do-nothing implementation: each state flow holds a fixed starting value and
 * is exposed read-only, while telemetry and discovery emit nothing. Only connect and submit report
 * failure, each wrapping a PrintError in PrintErrorException. Because nothing writes to the
 * backing flows, PrintJobHandle.await against this object suspends forever, as jobs stays an empty
 * list.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.PrintDocument
import com.seldaro.printing.queue.PrintErrorException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Inert placeholder implementation. `connect` and `submit` return failure results,
 * all other operations do nothing, and every flow is empty or idle.
 */
internal object NoopPrintingApi : PrintingApi {

    /**
     * Stays at Idle, since no member of this object assigns to it.
     */
    private val _state = MutableStateFlow<PrintingState>(PrintingState.Idle)
    override val state: StateFlow<PrintingState> = _state.asStateFlow()

    private val _jobs = MutableStateFlow<List<PrintJob>>(emptyList())
    override val jobs: StateFlow<List<PrintJob>> = _jobs.asStateFlow()

    private val _pendingConfirmation = MutableStateFlow<List<PrintJob>>(emptyList())
    override val pendingConfirmation: StateFlow<List<PrintJob>> = _pendingConfirmation.asStateFlow()

    override val telemetry: Flow<PrintingTelemetry> = emptyFlow()

    override fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> = emptyFlow()

    /**
     * Passes "noop" and the requested device's scheme, so the failure shows which kind of device
     * was asked for.
     */
    override suspend fun connect(deviceId: DeviceId): Result<PrinterConnection> =
        Result.failure(
            PrintErrorException(
                PrintError.Transport.UnsupportedOnPlatform("noop", deviceId.scheme)
            )
        )

    override suspend fun disconnect(deviceId: DeviceId) = Unit

    /**
     * Fails as a queue storage error whose message tells the caller to load printingModule in
     * Koin.
     */
    override suspend fun submit(doc: PrintDocument, opts: PrintOptions): Result<PrintJobHandle> =
        Result.failure(
            PrintErrorException(
                PrintError.Queue.StorageFailure(
                    "PrintingApi.shared has not been wired. Load `printingModule` in your Koin startup."
                )
            )
        )

    override suspend fun cancel(jobId: String) = Unit

    override suspend fun retry(jobId: String) = Unit

    override suspend fun confirmPrinted(jobId: String) = Unit

    override suspend fun reportNotPrinted(jobId: String) = Unit

    override fun configureDefault(role: PrinterRole, deviceId: DeviceId) = Unit

    override fun configureFallback(behavior: RupeeFallback) = Unit

    /**
     * Since configureDefault ignores its input, no role ever has a default device here.
     */
    override fun defaultFor(role: PrinterRole): DeviceId? = null
}
