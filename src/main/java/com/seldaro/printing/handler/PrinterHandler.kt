/*
 * Keeps printer state in two StateFlows, status and last error, and passes each action on to an
 * optional PrinterService. Receipt printing, raw printing and connecting run as coroutines on a
 * background scope, so callers return at once. Discovery, stopping discovery and disconnecting run
 * on the caller's thread. In every action, a caught exception is logged, and cancellation is
 * rethrown. Print and connect failures also set status to ERROR, and the print paths record a
 * message. shared() fetches the instance from Koin.
 */
package com.seldaro.printing.handler

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.driver.PrinterService
import com.seldaro.printing.driver.createBluetoothPrinterService
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ═══════════════════════════════════════════════════════════
 *  SELDARO PRINTER HANDLER  —  "Handler" Architecture
 * ═══════════════════════════════════════════════════════════
 *
 * Single-instance state holder managed by the Koin DI container.
 *
 * HOW TO USE:
 *  - Get it anywhere via Koin: `PrinterHandler.shared()`
 */
class PrinterHandler() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later actions still run.
     * The handler logs any exception that escapes a launch.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob() + SeldaroScope.loggingExceptionHandler("PrinterHandler"))

    // ── Printer Service ────────────────────────────────────────────────
    var service: PrinterService? = createBluetoothPrinterService()

    // ── State ──────────────────────────────────────────────────────────
    private val _status = MutableStateFlow(PrinterStatus.UNKNOWN)
    /**
     * Status only moves to CONNECTED through connect(). A successful print does not reset an ERROR
     * status.
     */
    val status: StateFlow<PrinterStatus> = _status.asStateFlow()

    /**
     * Null means no recorded error. Only a successful receipt print clears it, while a successful
     * raw print or connect leaves an old message in place.
     */
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    // ── Actions ────────────────────────────────────────────────────────

    /**
     * Print a receipt for the given order.
     * Logs result to the error state.
     */
    fun printReceipt(order: Order, businessName: String) {
        scope.launch {
            try {
                // With no service, it logs a warning and leaves both status and error untouched.
                if (service == null) {
                    SeldaroLogger.w("PrinterHandler", "No printer service connected. Skipping print.")
                    return@launch
                }

                // service is a mutable var and can be nulled after the check. `== true` turns a
                // null result into a failure instead of a crash.
                val success = service?.printReceipt(order, businessName) == true
                if (success) {
                    _lastError.value = null
                } else {
                    // A false result from the service counts as a failure, alongside thrown
                    // exceptions, and sets both the message and ERROR.
                    _lastError.value = "Failed to print receipt. Check printer connection."
                    _status.value = PrinterStatus.ERROR
                }
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation end the job instead of being recorded as
                // a printer error.
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "Exception during printing: ${e.message}", e)
                _lastError.value = "Printer Error: ${e.message}"
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    /** Connect to a printer by its address */
    fun connect(address: String) {
        scope.launch {
            try {
                val success = service?.connect(address) == true
                // A null service gives false here, so status becomes DISCONNECTED rather than
                // ERROR.
                _status.value = if (success) PrinterStatus.CONNECTED else PrinterStatus.DISCONNECTED
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "connect error: ${e.message}", e)
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    /** Send raw byte commands (ESC/POS etc.) */
    fun printRaw(data: ByteArray) {
        scope.launch {
            try {
                // A false result or a missing service is only logged. Only a thrown exception
                // changes the status or error.
                val success = service?.printRaw(data) == true
                if (!success) {
                    SeldaroLogger.w("PrinterHandler", "printRaw failed or no printer connected")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("PrinterHandler", "printRaw error: ${e.message}", e)
                _lastError.value = "Printer Error: ${e.message}"
                _status.value = PrinterStatus.ERROR
            }
        }
    }

    /** Start device discovery */
    fun discoverDevices(onFound: (PrinterDevice) -> Unit) {
        // Runs synchronously, with no launch. The service calls onFound for each device it finds.
        try {
            service?.discoverDevices(onFound)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Discovery error: ${e.message}", e)
        }
    }

    /** Stop any active discovery scan */
    fun stopDiscovery() {
        try {
            service?.stopDiscovery()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Stop discovery error: ${e.message}", e)
        }
    }

    /** Disconnect the currently connected printer */
    fun disconnect() {
        try {
            service?.disconnect()
            // Set even when service is null. If disconnect throws, this line is skipped and the
            // old status stays.
            _status.value = PrinterStatus.DISCONNECTED
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("PrinterHandler", "Disconnect error: ${e.message}", e)
        }
    }

    /** Instance accessor from Koin */
    companion object {
        /**
         * Works only after Koin has a PrinterHandler registered.
         */
        fun shared(): PrinterHandler = SeldaroKoin.get()
    }
}
