/*
 * Sends printing telemetry events to every active collector through a shared flow with no replay.
 * Its 64-slot buffer drops the oldest event when full.
 */
package com.seldaro.printing.telemetry

import com.seldaro.printing.api.PrintingTelemetry
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class PrintingTelemetryBus {
    private val _events = MutableSharedFlow<PrintingTelemetry>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<PrintingTelemetry> = _events.asSharedFlow()

    suspend fun emit(event: PrintingTelemetry) {
        _events.emit(event)
    }

    /**
     * Because overflow drops the oldest event, this never suspends and reports true even when an
     * event is lost.
     */
    fun tryEmit(event: PrintingTelemetry): Boolean {
        return _events.tryEmit(event)
    }
}
