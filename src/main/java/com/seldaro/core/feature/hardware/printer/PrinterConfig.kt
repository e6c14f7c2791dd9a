/*
 * Holds printer settings as a serializable value. Every field has a default, so PrinterConfig()
 * gives Bluetooth, 80mm paper, one copy and no auto-printing.
 */
package com.seldaro.core.feature.hardware.printer

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Warning level only, so existing callers still compile.
 */
@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING,
)
@Serializable
data class PrinterConfig(
    val deviceName: String = "",
    val deviceAddress: String = "",
    val connectionType: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
    val paperSize: String = "80mm",
    val autoPrintOnSale: Boolean = false,
    val autoPrintOnInvoice: Boolean = false,
    val printCopies: Int = 1,
) : BaseDataClass()
