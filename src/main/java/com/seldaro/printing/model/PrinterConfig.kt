package com.seldaro.printing.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Configuration for a printer.
 *
 * ### Connection types:
 * - **Bluetooth** — paired Bluetooth device
 * - **USB** — direct USB connection
 * - **WiFi/Network** — network printer
 *
 * @property deviceName Display name of the connected printer
 * @property deviceAddress Address or identifier of the printer
 * @property connectionType How the app connects to the printer
 * @property paperSize Paper roll width, e.g. "80mm"
 * @property autoPrintOnSale Whether to auto-print on sale completion
 * @property autoPrintOnInvoice Whether to auto-print on invoice creation
 * @property printCopies Number of copies to print
 */
@Serializable
data class PrinterConfig(
    val deviceName: String = "",
    val deviceAddress: String = "",
    val connectionType: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
    val paperSize: String = "80mm",
    val autoPrintOnSale: Boolean = false,
    val autoPrintOnInvoice: Boolean = false,
    val printCopies: Int = 1
) : BaseDataClass()
