/*
 * Creates a new AndroidBluetoothPrinterService on each call, so every caller gets its own
 * unconnected instance with a separate socket and status.
 */
package com.seldaro.core.feature.hardware.printer

import kotlin.DeprecationLevel

/** Android Bluetooth printer factory — creates AndroidBluetoothPrinterService. */
@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING,
)
fun createBluetoothPrinterService(): PrinterService = AndroidBluetoothPrinterService()
