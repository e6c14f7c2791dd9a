/*
 * Turns the paired devices a Bluetooth PrinterService reports into DiscoveredPrinter values keyed
 * by their Bluetooth address.
 */
package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.driver.PrinterService
import com.seldaro.printing.driver.createBluetoothPrinterService
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.PrinterDevice
import com.seldaro.printing.model.TransportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Classic Bluetooth printers, as the platform [PrinterService] reports them (paired devices).
 */
class BluetoothDiscovery(
    private val service: PrinterService = createBluetoothPrinterService(),
) : PrinterDiscovery {
    override val transports: Set<TransportType> = setOf(TransportType.Bluetooth)

    override fun discover(): Flow<DiscoveredPrinter> = flow {
        val found = mutableListOf<PrinterDevice>()
        // Devices are gathered into the list first and emitted only after discoverDevices returns,
        // so nothing reaches the collector while the service is still reporting.
        service.discoverDevices { found += it }
        for (device in found) {
            emit(DiscoveredPrinter(DeviceId.bluetooth(device.address), device.name, TransportType.Bluetooth))
        }
    }
}
