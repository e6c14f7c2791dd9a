/*
 * A discovered printer as a serializable value of name, address and connection type; every
 * property has a default, so kotlinx.serialization can decode input that omits any of them.
 */
package com.seldaro.core.feature.hardware.printer

import kotlinx.serialization.Serializable

@Deprecated("Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule")
/** Represents a discovered printer device. */
@Serializable
data class PrinterDevice(
    val name: String = "",
    val address: String = "",
    val type: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
)
