package com.seldaro.printing.driver

import com.seldaro.core.feature.order.model.Order
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus

/**
 * Printer abstraction interface.
 */
interface PrinterService {
    /** Scan for available printers */
    fun discoverDevices(onFound: (PrinterDevice) -> Unit)

    /** Stop scanning for printers */
    fun stopDiscovery()

    /** Connect to a specific printer by address */
    fun connect(address: String): Boolean

    /** Disconnect from the printer */
    fun disconnect()

    /** Report the printer's current connection status */
    fun checkStatus(): PrinterStatus

    /** Send raw byte array to the printer (ESC/POS commands) */
    suspend fun printRaw(data: ByteArray): Boolean

    /** Print a receipt for the given order */
    suspend fun printReceipt(order: Order, businessName: String): Boolean

    /** Print a Kitchen Order Ticket */
    suspend fun printKOT(order: Order, tableName: String): Boolean
}
