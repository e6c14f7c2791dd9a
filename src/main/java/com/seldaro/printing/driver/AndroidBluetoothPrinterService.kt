/*
 * Implements PrinterService over a single Bluetooth RFCOMM connection kept in mutable fields.
 * connect opens the socket and stores its output stream, printRaw writes bytes to that stream on
 * the IO dispatcher, and disconnect closes both. currentStatus is a cached value that each
 * operation updates and checkStatus reconciles with the socket. Failures are logged and turned
 * into false or ERROR, but cancellation exceptions are rethrown. printReceipt and printKOT do no
 * printing, and discovery only reports already-bonded devices.
 */
package com.seldaro.printing.driver

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket

import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.PrinterConnectionType
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.PrinterStatus

import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidBluetoothPrinterService : PrinterService {
    private val tag = "BluetoothPrinter"
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * This fixed service UUID is passed to createRfcommSocketToServiceRecord on every connect.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Starts as DISCONNECTED. Connect sets CONNECTED or ERROR, disconnect sets DISCONNECTED, a
     * failed write sets ERROR, and checkStatus may correct it.
     */
    private var currentStatus = PrinterStatus.DISCONNECTED

    /**
     * Returns null when the lookup throws, and getDefaultAdapter itself returns null on hardware
     * without Bluetooth. Callers treat null as "do nothing" or false.
     */
    private fun getAdapter(): BluetoothAdapter? = try {
        BluetoothAdapter.getDefaultAdapter()
    } catch (e: Exception) {
        // Rethrown so that coroutine cancellation keeps propagating instead of being logged as a
        // Bluetooth fault.
        if (e is CancellationException) throw e
        SeldaroLogger.e(tag, "Bluetooth not available: ${e.message}"); null
    }

    override fun connect(address: String): Boolean {
        return try {
            val adapter = getAdapter() ?: return false
            // A malformed address throws here. The catch below then still closes any previous
            // socket and reports ERROR.
            val device: BluetoothDevice = adapter.getRemoteDevice(address)
            // Any earlier connection is closed before the new socket replaces it. runCatching
            // stops a failing close from aborting the reconnect.
            runCatching { outputStream?.close() }
            runCatching { socket?.close() }
            outputStream = null; socket = null
            socket = device.createRfcommSocketToServiceRecord(sppUuid)
            adapter.cancelDiscovery()
            // Blocks the calling thread until the link is up or an IOException is thrown, because
            // connect is not a suspend function.
            socket?.connect()
            outputStream = socket?.outputStream
            currentStatus = PrinterStatus.CONNECTED
            SeldaroLogger.d(tag, "Connected to $address")
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "Connect failed: ${e.message}")
            // After a failed attempt both references are null, so printRaw returns false until a
            // later connect succeeds.
            runCatching { socket?.close() }
            outputStream = null; socket = null
            currentStatus = PrinterStatus.ERROR
            false
        }
    }

    override fun disconnect() {
        try {
            // If this close throws, the socket close, the nulling and the status change below are
            // all skipped, and only the error is logged.
            outputStream?.close()
            socket?.close()
            outputStream = null; socket = null
            currentStatus = PrinterStatus.DISCONNECTED
            SeldaroLogger.d(tag, "Disconnected")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "Disconnect error: ${e.message}")
        }
    }

    /**
     * Socket present and connected gives CONNECTED. No socket while the cache says CONNECTED gives
     * DISCONNECTED. An ERROR or DISCONNECTED status with no live socket is returned unchanged.
     */
    override fun checkStatus(): PrinterStatus {
        val s = socket
        if (s != null && s.isConnected) currentStatus = PrinterStatus.CONNECTED
        else if (currentStatus == PrinterStatus.CONNECTED) currentStatus = PrinterStatus.DISCONNECTED
        return currentStatus
    }

    override suspend fun printRaw(data: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            // Not connected means a quiet false with no log and no status change. A failed write
            // sets ERROR but keeps the stream.
            val stream = outputStream ?: return@withContext false
            stream.write(data); stream.flush()
            true
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "Print raw failed: ${e.message}")
            currentStatus = PrinterStatus.ERROR
            false
        }
    }

    /**
     * Always logs a warning and returns false, and the same holds for printKOT.
     */
    override suspend fun printReceipt(order: Order, businessName: String): Boolean {
        SeldaroLogger.w(tag, "printReceipt: Use printRaw with EscPosReceiptFormatter instead")
        return false
    }

    override suspend fun printKOT(order: Order, tableName: String): Boolean {
        SeldaroLogger.w(tag, "printKOT: Use printRaw with EscPosReceiptFormatter instead")
        return false
    }

    /**
     * Calls onFound once for each bonded device, synchronously on the caller's thread, and does
     * not start a scan. A device with a null name is reported as "Unknown".
     */
    override fun discoverDevices(onFound: (PrinterDevice) -> Unit) {
        try {
            val adapter = getAdapter() ?: return
            val bonded = adapter.getBondedDevices() ?: return
            for (device in bonded) {
                onFound(PrinterDevice(name = device.name ?: "Unknown", address = device.address, type = PrinterConnectionType.BLUETOOTH))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "Discovery error: ${e.message}")
        }
    }

    override fun stopDiscovery() {
        // Cancels any discovery under way on the adapter. connect also does this before opening
        // its socket.
        try { getAdapter()?.cancelDiscovery() } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "Stop discovery error: ${e.message}")
        }
    }
}
