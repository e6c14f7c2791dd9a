/*
 * Declares the facade that callers print through. They discover and connect to printers, set
 * per-role defaults and fallback behaviour, and submit documents. They then follow jobs through
 * the state flows and settle each one by confirming or reporting its physical outcome.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintJob
import com.seldaro.printing.model.PrinterRole
import com.seldaro.printing.model.RupeeFallback
import com.seldaro.printing.protocol.PrintDocument
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface PrintingApi {
    val state: StateFlow<PrintingState>
    val jobs: StateFlow<List<PrintJob>>
    val pendingConfirmation: StateFlow<List<PrintJob>>

    fun discover(filter: DiscoveryFilter = DiscoveryFilter.All): Flow<DiscoveredPrinter>
    /**
     * Failure is returned inside the Result instead of being thrown.
     */
    suspend fun connect(deviceId: DeviceId): Result<PrinterConnection>
    suspend fun disconnect(deviceId: DeviceId)

    fun configureFallback(behavior: RupeeFallback)
    fun configureDefault(role: PrinterRole, deviceId: DeviceId)
    fun defaultFor(role: PrinterRole): DeviceId?

    suspend fun submit(doc: PrintDocument, opts: PrintOptions): Result<PrintJobHandle>

    suspend fun retry(jobId: String)
    suspend fun cancel(jobId: String)

    /** Confirms the job physically printed. */
    suspend fun confirmPrinted(jobId: String)
    /** Reports the job did not print. */
    suspend fun reportNotPrinted(jobId: String)

    /** Stream of telemetry events. */
    val telemetry: Flow<PrintingTelemetry>

    /**
     * shared starts as NoopPrintingApi and can be reassigned only within this module, because its
     * setter is internal.
     */
    companion object {
        /** Process-wide default instance. */
        var shared: PrintingApi = NoopPrintingApi
            internal set
    }
}
