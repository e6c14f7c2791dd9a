/*
 * Maps device-id schemes to transport constructors and keeps a list of discovery sources, so a
 * device id can be turned into a transport and printers can be found across every installed
 * source. The constructor preinstalls nine schemes; installTransportFactory adds or replaces one,
 * and installDiscovery appends a source that later discover calls include.
 */
package com.seldaro.printing.api

import com.seldaro.printing.discovery.DiscoveryAggregator
import com.seldaro.printing.discovery.PrinterDiscovery
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.transport.BluetoothTransport
import com.seldaro.printing.transport.IppTransport
import com.seldaro.printing.transport.PrinterTransport
import com.seldaro.printing.transport.TcpTransport
import com.seldaro.printing.transport.UsbTransport
import com.seldaro.printing.transport.WebBluetoothTransport
import com.seldaro.printing.transport.WebUsbTransport
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class PrinterRegistry {
    /**
     * Factories are looked up by DeviceId.scheme inside createTransport and are not invoked when
     * installed.
     */
    private val transportFactories = mutableMapOf<String, (DeviceId) -> PrinterTransport>()
    private val discoveries = mutableListOf<PrinterDiscovery>()

    init {
        // Several schemes share one transport class: ipp, ipps and ipp-tcp all build IppTransport,
        // and bt and ble both build BluetoothTransport, each receiving the full device id.
        installTransportFactory("tcp") { TcpTransport(it) }
        installTransportFactory("ipp") { IppTransport(it) }
        installTransportFactory("ipps") { IppTransport(it) }
        installTransportFactory("ipp-tcp") { IppTransport(it) }
        installTransportFactory("bt") { BluetoothTransport(it) }
        installTransportFactory("ble") { BluetoothTransport(it) }
        installTransportFactory("usb") { UsbTransport(it) }
        installTransportFactory("web-bt") { WebBluetoothTransport(it) }
        installTransportFactory("web-usb") { WebUsbTransport(it) }
    }

    /**
     * A second install under an existing scheme overwrites the earlier factory.
     */
    fun installTransportFactory(scheme: String, factory: (DeviceId) -> PrinterTransport) {
        transportFactories[scheme] = factory
    }

    fun installDiscovery(source: PrinterDiscovery) {
        discoveries += source
    }

    /**
     * Returns null when no factory is installed for the id's scheme, for example a "cups" id right
     * after construction.
     */
    fun createTransport(deviceId: DeviceId): PrinterTransport? =
        transportFactories[deviceId.scheme]?.invoke(deviceId)

    /**
     * Builds a new aggregator on each call over the sources installed so far; with no sources, the
     * returned flow completes without emitting.
     */
    fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> =
        if (discoveries.isEmpty()) emptyFlow()
        else DiscoveryAggregator(discoveries).discover(filter)

    fun supportedTransports(): Set<TransportType> = buildSet {
        for (scheme in transportFactories.keys) {
            // Only the listed schemes map to a type, so custom schemes are left out; cups and
            // platform appear only once a factory is installed under those names, and the three
            // ipp schemes collapse into one Ipp entry.
            when (scheme) {
                "tcp" -> add(TransportType.Tcp)
                "ipp", "ipps", "ipp-tcp" -> add(TransportType.Ipp)
                "bt" -> add(TransportType.Bluetooth)
                "ble" -> add(TransportType.BluetoothLowEnergy)
                "usb" -> add(TransportType.Usb)
                "web-bt" -> add(TransportType.WebBluetooth)
                "web-usb" -> add(TransportType.WebUsb)
                "cups" -> add(TransportType.Cups)
                "platform" -> add(TransportType.Platform)
            }
        }
    }
}
