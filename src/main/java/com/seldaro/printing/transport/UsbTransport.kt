/*
 * Drives a printer over Android USB host mode: open finds the attached device by vendor and
 * product id, checks permission, picks a bulk-OUT endpoint, opens the device and claims the
 * endpoint's interface, then stores connection, interface and endpoint in fields. write reads
 * those fields under a mutex and sends the bytes in chunks on the IO dispatcher, and close
 * releases and clears them. open must succeed first, or write fails with NotConnected. The state
 * flow shows Connecting, Connected, Errored or Disconnected, and read always fails.
 */
package com.seldaro.printing.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrintError
import com.seldaro.printing.permission.AndroidPermissionsHolder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * USB-OTG transport for Android — uses `android.hardware.usb.UsbManager`.
 *
 * **Runtime permission flow:** UsbTransport does NOT request permission itself.
 * The consuming app must call `UsbManager.requestPermission(device, pendingIntent)`
 * before [open] — we just use [UsbManager.hasPermission] + [UsbManager.openDevice].
 *
 * Device identifier format: `{vid hex}:{pid hex}[:serial]`.
 *
 * Strategy: pick the FIRST bulk-OUT endpoint on the FIRST interface that has one.
 * Writes are chunked at [TransportCapabilities.maxPayloadBytes].
 */
public class UsbTransport internal constructor(
    public override val deviceId: DeviceId,
) : PrinterTransport {

    /**
     * Only this class sets the value; observers get the read-only view below.
     */
    private val _state = MutableStateFlow<TransportState>(TransportState.Disconnected)
    public override val state: StateFlow<TransportState> = _state.asStateFlow()

    /**
     * maxPayloadBytes caps each bulkTransfer call in write; readback is off because read always
     * fails.
     */
    public override val capabilities: TransportCapabilities = TransportCapabilities(
        supportsReadback = false,
        supportsStreaming = true,
        maxPayloadBytes = 16 * 1024,
    )

    /**
     * These three are set together only after open passes every check, and cleared together by
     * close; write treats a null connection or endpoint as not connected.
     */
    private var connection: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var endpoint: UsbEndpoint? = null
    /**
     * Held for a whole write, so chunks from two concurrent calls never interleave on the
     * endpoint.
     */
    private val writeMutex = Mutex()

    public override suspend fun open(): Result<Unit> = withContext(Dispatchers.IO) {
        // If no context is held, open fails before touching state, so the previous state stays
        // visible.
        val ctx = AndroidPermissionsHolder.context
            ?: return@withContext Result.failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return@withContext Result.failure(IllegalStateException("UsbManager unavailable"))

        _state.value = TransportState.Connecting
        val (vid, pid) = parseDeviceId(deviceId)

        // Matching uses vendor and product id only; the serial part is parsed but not compared, so
        // with two identical printers the first entry in the map wins.
        val device = mgr.deviceList.values.firstOrNull { d ->
            d.vendorId == vid && d.productId == pid
        } ?: run {
            val err = PrintError.Transport.NotConnected
            _state.value = TransportState.Errored(err)
            return@withContext Result.failure(IllegalStateException(err.message))
        }

        // Permission is only checked here; the app must have obtained it beforehand.
        if (!mgr.hasPermission(device)) {
            val err = PrintError.Transport.Permission("android.permission.USB:${device.deviceName}")
            _state.value = TransportState.Errored(err)
            return@withContext Result.failure(IllegalStateException(err.message))
        }

        val (iFace, ep) = findBulkOut(device) ?: run {
            val err = PrintError.Transport.IoFailure("No bulk-OUT endpoint on $device")
            _state.value = TransportState.Errored(err)
            return@withContext Result.failure(IllegalStateException(err.message))
        }

        // The device is opened only after a usable endpoint is known, so no connection is opened
        // for a device that cannot be written.
        val conn = mgr.openDevice(device) ?: run {
            val err = PrintError.Transport.IoFailure("openDevice returned null")
            _state.value = TransportState.Errored(err)
            return@withContext Result.failure(IllegalStateException(err.message))
        }
        // force = true lets the claim proceed even when a kernel driver is bound to the interface;
        // on failure the connection is closed so it is not leaked.
        if (!conn.claimInterface(iFace, /* force = */ true)) {
            conn.close()
            val err = PrintError.Transport.IoFailure("claimInterface failed")
            _state.value = TransportState.Errored(err)
            return@withContext Result.failure(IllegalStateException(err.message))
        }

        connection = conn
        iface = iFace
        endpoint = ep
        _state.value = TransportState.Connected
        Result.success(Unit)
    }

    public override suspend fun write(bytes: ByteArray): Result<Unit> = writeMutex.withLock {
        val conn = this.connection ?: return@withLock Result
            .failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        val ep = this.endpoint ?: return@withLock Result
            .failure(IllegalStateException(PrintError.Transport.NotConnected.message))
        withContext(Dispatchers.IO) {
            try {
                var offset = 0
                while (offset < bytes.size) {
                    // With no cap, the whole remainder goes in one call. Example: 40000 bytes with
                    // the 16384 cap are sent as 16384, 16384 and 7232 if each transfer writes
                    // fully.
                    val chunk = minOf(bytes.size - offset, capabilities.maxPayloadBytes ?: bytes.size)
                    // Each chunk gets a 5000 ms timeout; a negative return means error or timeout.
                    val written = conn.bulkTransfer(ep, bytes, offset, chunk, 5000)
                    if (written < 0) {
                        val err = PrintError.Transport.IoFailure("bulkTransfer returned $written")
                        _state.value = TransportState.Errored(err)
                        return@withContext Result.failure(IllegalStateException(err.message))
                    }
                    // Advancing by the count actually written means a short transfer resends the
                    // rest on the next pass.
                    offset += written
                }
                Result.success(Unit)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still cancels instead of reporting a
                // failed Result.
                if (e is CancellationException) throw e
                SeldaroLogger.e("UsbTransport", "write failed: ${e.message}", e)
                Result.failure(e)
            }
        }
    }

    public override suspend fun read(maxBytes: Int, timeoutMs: Long): Result<ByteArray> =
        Result.failure(IllegalStateException(
            PrintError.Transport.UnsupportedOnPlatform("android-usb", "read").message,
        ))

    /**
     * Callable without a prior open, since null fields are skipped; the fields are cleared and
     * state set to Disconnected even if release or close threw.
     */
    public override suspend fun close(): Unit {
        try {
            iface?.let { i -> connection?.releaseInterface(i) }
            connection?.close()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.w("UsbTransport", "close threw: ${e.message}")
        }
        connection = null
        iface = null
        endpoint = null
        _state.value = TransportState.Disconnected
    }

    /**
     * Throws IllegalArgumentException with fewer than two parts and NumberFormatException for
     * non-hex parts. Example: "04b8:0e15" gives vid 1208, pid 3605, serial "".
     */
    private fun parseDeviceId(id: DeviceId): Triple<Int, Int, String> {
        val rest = id.identifier
        val parts = rest.split(":")
        require(parts.size >= 2) {
            "usb DeviceId must be VID:PID[:SERIAL] — got $id"
        }
        val vid = parts[0].toInt(16)
        val pid = parts[1].toInt(16)
        val serial = parts.getOrNull(2) ?: ""
        return Triple(vid, pid, serial)
    }

    /**
     * Scans interfaces, then endpoints, in index order and returns the first bulk endpoint
     * pointing host to device, or null if there is none.
     */
    private fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        for (i in 0 until device.interfaceCount) {
            val iFace = device.getInterface(i)
            for (j in 0 until iFace.endpointCount) {
                val e = iFace.getEndpoint(j)
                if (e.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    e.direction == UsbConstants.USB_DIR_OUT) {
                    return iFace to e
                }
            }
        }
        return null
    }

}
