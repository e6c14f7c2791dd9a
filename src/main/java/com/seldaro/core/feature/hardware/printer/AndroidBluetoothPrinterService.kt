/*
 * Keeps one Bluetooth RFCOMM connection to a printer and writes raw bytes to it. connect opens a
 * socket for an address and stores its output stream, printRaw writes through that stream on the
 * IO dispatcher, and disconnect closes both. The socket, stream and currentStatus fields are
 * shared by all methods, so printRaw returns false until connect has succeeded. Failures are
 * logged and become false or an ERROR status, but CancellationException is rethrown so coroutine
 * cancellation still propagates.
 */
package com.seldaro.core.feature.hardware.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.log.SeldaroLogger

import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of PrinterService using Bluetooth SPP (Serial Port Profile).
 * Supports classic Bluetooth thermal printers (ESC/POS compatible).
 */
@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING,
)
class AndroidBluetoothPrinterService : PrinterService {
    private val tag = "BluetoothPrinter"
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * Last known state, written by connect, disconnect, failed printRaw calls and checkStatus.
     */
    private var currentStatus = PrinterStatus.DISCONNECTED
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in connect.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Looked up again on every access. It is null when there is no adapter or the lookup throws,
     * and callers then return early.
     */
    private val adapter: BluetoothAdapter?
        get() = try {
            BluetoothAdapter.getDefaultAdapter()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "Bluetooth not available: ${e.message}")
            null
        }

    override fun connect(address: String): Boolean {
        return try {
            val btAdapter = adapter ?: return false
            val device = btAdapter.getRemoteDevice(address)

            // Discovery is stopped before connecting because an active scan slows down RFCOMM
            // connections.
            btAdapter.cancelDiscovery()
            val newSocket = device.createRfcommSocketToServiceRecord(sppUuid)
            socket = newSocket
            try {
                newSocket.connect()
            } catch (e: Exception) {
                // Closes the half-open socket and clears the field, then rethrows so the outer
                // catch logs the error and sets ERROR.
                runCatching { newSocket.close() }
                socket = null
                throw e
            }
            // The stream is taken only after connect() succeeded, so a failed attempt leaves
            // outputStream unchanged.
            outputStream = socket?.outputStream
            currentStatus = PrinterStatus.CONNECTED

            SeldaroLogger.d(tag, "Connected to $address")
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "Connect failed: ${e.message}")
            currentStatus = PrinterStatus.ERROR
            false
        }
    }

    override fun disconnect() {
        try {
            outputStream?.close()
            socket?.close()
            outputStream = null
            socket = null
            currentStatus = PrinterStatus.DISCONNECTED
            SeldaroLogger.d(tag, "Disconnected")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "Disconnect error: ${e.message}")
        }
    }

    /**
     * Reconciles the stored status with the socket. A connected socket gives CONNECTED, and a lost
     * one turns CONNECTED into DISCONNECTED. For example, after a printRaw failure sets ERROR, a
     * still-connected socket reports CONNECTED again.
     */
    override fun checkStatus(): PrinterStatus {
        if (socket?.isConnected == true) {
            currentStatus = PrinterStatus.CONNECTED
        } else if (currentStatus == PrinterStatus.CONNECTED) {
            currentStatus = PrinterStatus.DISCONNECTED
        }
        return currentStatus
    }

    override suspend fun printRaw(data: ByteArray): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Without a stream (never connected, or after disconnect), returns false and
                // leaves the status unchanged.
                val stream = outputStream ?: return@withContext false
                stream.write(data)
                // Flushes so the bytes are pushed to the socket before true is returned.
                stream.flush()
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "Print raw failed: ${e.message}")
                currentStatus = PrinterStatus.ERROR
                false
            }
        }
    }

    override suspend fun printReceipt(order: Order, businessName: String): Boolean {
        // Not supported here: format with EscPosReceiptFormatter and send the bytes via printRaw
        SeldaroLogger.w(tag, "printReceipt: Use printRaw with EscPosReceiptFormatter instead")
        return false
    }

    /**
     * Like printReceipt, this always returns false, so callers must format the ticket and use
     * printRaw.
     */
    override suspend fun printKOT(order: Order, tableName: String): Boolean {
        SeldaroLogger.w(tag, "printKOT: Use printRaw with EscPosReceiptFormatter instead")
        return false
    }

    /**
     * Reports only bonded devices and starts no scan. onFound runs synchronously once per device,
     * with "Unknown" used when a device has no name.
     */
    override fun discoverDevices(onFound: (PrinterDevice) -> Unit) {
        try {
            val btAdapter = adapter ?: return

            // List already paired devices
            btAdapter.bondedDevices?.forEach { device ->
                onFound(PrinterDevice(
                    name = device.name ?: "Unknown",
                    address = device.address,
                    type = PrinterConnectionType.BLUETOOTH,
                ))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "Discovery error: ${e.message}")
        }
    }

    override fun stopDiscovery() {
        try {
            // Does nothing when no adapter is available.
            adapter?.cancelDiscovery()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e(tag, "Stop discovery error: ${e.message}")
        }
    }
}
