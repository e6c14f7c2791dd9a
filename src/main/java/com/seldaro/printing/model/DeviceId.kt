package com.seldaro.printing.model

import kotlinx.serialization.Serializable

/** Identifies a printer. URI-scheme-prefixed string. Always [parse] or use one of the named factories. */
@JvmInline
@Serializable
value class DeviceId(val uri: String) {
    /** The URI scheme (e.g. `"bt"`, `"platform"`). */
    val scheme: String get() = uri.substringBefore("://")

    /** The URI body after `scheme://`. */
    val identifier: String get() = uri.substringAfter("://")

    /** Resolves the [TransportType] this id identifies. */
    val transportType: TransportType get() = when (scheme) {
        "bt" -> TransportType.Bluetooth
        "ble" -> TransportType.BluetoothLowEnergy
        "usb" -> TransportType.Usb
        "tcp" -> TransportType.Tcp
        "ipp" -> TransportType.Ipp
        "ipps" -> TransportType.Ipp
        "ipp-tcp" -> TransportType.Ipp
        "cups" -> TransportType.Cups
        "web-bt" -> TransportType.WebBluetooth
        "web-usb" -> TransportType.WebUsb
        "platform" -> TransportType.Platform
        else -> error("Unknown DeviceId scheme: $scheme (uri=$uri)")
    }

    companion object {
        /** The platform-print-service default printer. */
        val platformDefault: DeviceId = DeviceId("platform://default")

        /** Parses a URI string into a [DeviceId]. Throws if the string has no `://` separator. */
        fun parse(uri: String): DeviceId {
            require(uri.contains("://")) { "DeviceId must be a URI with scheme: '$uri'" }
            // The constructor itself checks nothing, so a DeviceId built directly may lack "://".
            // In that case scheme and identifier both return the whole uri.
            return DeviceId(uri)
        }

        /** Constructs `bt://<mac>`. */
        fun bluetooth(mac: String): DeviceId = DeviceId("bt://$mac")

        /** Constructs `ble://<platform-id>`. */
        fun ble(id: String): DeviceId = DeviceId("ble://$id")

        /** Constructs `usb://<vid>:<pid>:<serial>`. */
        fun usb(vid: String, pid: String, serial: String): DeviceId = DeviceId("usb://$vid:$pid:$serial")

        /** Constructs `tcp://<host>:<port>`. The default port is 9100. */
        fun tcp(host: String, port: Int = 9100): DeviceId = DeviceId("tcp://$host:$port")

        /** Constructs `ipp://<host>`. */
        fun ipp(host: String): DeviceId = DeviceId("ipp://$host")

        /** Constructs `ipp-tcp://<host>:<port>`. The default port is 631. */
        fun ippTcp(host: String, port: Int = 631): DeviceId = DeviceId("ipp-tcp://$host:$port")

        /** Constructs `cups://<queue-name>`. The queue name needs to match a queue on the system's CUPS daemon. */
        fun cups(queueName: String): DeviceId = DeviceId("cups://$queueName")

        /** Constructs `web-bt://<opaque-id>`. */
        fun webBluetooth(opaqueId: String): DeviceId = DeviceId("web-bt://$opaqueId")

        /** Constructs `web-usb://<vid>:<pid>`. */
        fun webUsb(vid: String, pid: String): DeviceId = DeviceId("web-usb://$vid:$pid")
    }
}
