package com.seldaro.printing.discovery

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.permission.AndroidPermissionsHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Attached USB devices of the printer class, as `usb://<vid hex>:<pid hex>:<serial>`. Without a
 * context nothing is found.
 */
class UsbDiscovery : PrinterDiscovery {
    override val transports: Set<TransportType> = setOf(TransportType.Usb)

    override fun discover(): Flow<DiscoveredPrinter> = flow {
        val mgr = AndroidPermissionsHolder.context?.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return@flow
        for (device in mgr.deviceList.values) {
            if (!device.isPrinter()) continue
            // Reading the serial needs the device permission; without it the serial stays empty.
            val serial = runCatching { device.serialNumber }.getOrNull().orEmpty()
            val id = DeviceId.usb(device.vendorId.toString(16), device.productId.toString(16), serial)
            emit(DiscoveredPrinter(id, device.productName ?: device.deviceName, TransportType.Usb))
        }
    }

    private fun UsbDevice.isPrinter(): Boolean =
        deviceClass == UsbConstants.USB_CLASS_PRINTER ||
            (0 until interfaceCount).any { getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
}
