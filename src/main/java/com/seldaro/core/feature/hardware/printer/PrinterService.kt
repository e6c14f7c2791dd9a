package com.seldaro.core.feature.hardware.printer

import com.seldaro.core.feature.order.model.Order

/**
 * Discovery reports each device through the onFound callback, and stopDiscovery ends it. connect
 * and the print calls return their outcome as a Boolean. Only printing suspends, so connect and
 * checkStatus stay synchronous.
 */
@Deprecated("Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule")
/** Printer service contract. */
interface PrinterService {

    /** Begin discovering printers. */
    fun discoverDevices(onFound: (PrinterDevice) -> Unit)

    /** Stop ongoing device discovery. */
    fun stopDiscovery()

    /** Connect to a printer by address/identifier. */
    fun connect(address: String): Boolean

    /** Disconnect from the currently connected printer. */
    fun disconnect()

    /** Print a KOT (Kitchen Order Ticket). */
    suspend fun printKOT(order: Order, tableName: String): Boolean

    /** Print a customer receipt. */
    suspend fun printReceipt(order: Order, businessName: String): Boolean

    /** Print raw binary data. */
    suspend fun printRaw(data: ByteArray): Boolean

    /** Check current printer status. */
    fun checkStatus(): PrinterStatus
}
