/*
 * States returned by PrinterService.checkStatus, serializable with kotlinx.serialization; each
 * constant's value string matches its own constant name exactly.
 */
package com.seldaro.core.feature.hardware.printer

import kotlinx.serialization.Serializable

@Deprecated("Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule")
/** Printer status values. */
@Serializable
enum class PrinterStatus(val value: String) {
    CONNECTED("CONNECTED"),
    DISCONNECTED("DISCONNECTED"),
    ERROR("ERROR"),
    OUT_OF_PAPER("OUT_OF_PAPER"),
    BUSY("BUSY"),
    UNKNOWN("UNKNOWN");
}
