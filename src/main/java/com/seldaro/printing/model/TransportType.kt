/*
 * Enumerates the transport adapters a printer connection can use, with a set holding every one of
 * them.
 */
package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Transport adapters. */
@Serializable enum class TransportType {
    Bluetooth, BluetoothLowEnergy, Usb, Tcp, WebBluetooth, WebUsb, Ipp, Cups, Platform;
    /**
     * Built from entries, so the set keeps declaration order and includes any constant added to
     * the enum.
     */
    companion object { val all: Set<TransportType> = entries.toSet() }
}
