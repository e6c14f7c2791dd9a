/*
 * Wraps the set of transport types a discovery scan accepts and offers three shared preset sets.
 */
package com.seldaro.printing.api

import com.seldaro.printing.model.TransportType

/**
 * Filter applied to a `discover(...)` scan.
 */
data class DiscoveryFilter(val transports: Set<TransportType>) {
    companion object {
        val All = DiscoveryFilter(TransportType.all)
        val ThermalOnly = DiscoveryFilter(
            setOf(
                TransportType.Bluetooth,
                TransportType.BluetoothLowEnergy,
                TransportType.Usb,
                TransportType.Tcp
            )
        )
        /**
         * Tcp appears here and in ThermalOnly, so the presets overlap rather than split the
         * transports between them.
         */
        val NetworkOnly = DiscoveryFilter(setOf(TransportType.Tcp, TransportType.Ipp))
    }
}
