/*
 * Describes telemetry events for device connections opening and closing, and for print jobs being
 * submitted, confirmed or failed.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError

sealed class PrintingTelemetry {
    data class ConnectionOpened(val deviceId: DeviceId) : PrintingTelemetry()
    data class ConnectionClosed(val deviceId: DeviceId) : PrintingTelemetry()
    data class JobSubmitted(val jobId: String) : PrintingTelemetry()
    data class JobConfirmed(val jobId: String, val durationMs: Long) : PrintingTelemetry()
    /**
     * Like a confirmation, a failure carries a duration in milliseconds, and it also carries the
     * error.
     */
    data class JobFailed(val jobId: String, val error: PrintError, val durationMs: Long) : PrintingTelemetry()
}
