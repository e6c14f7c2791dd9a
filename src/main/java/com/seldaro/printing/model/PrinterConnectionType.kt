/*
 * Enumerates the connection types a printer config can name, each serialized under its own
 * lowercase string.
 */
package com.seldaro.printing.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Printer connection type.
 */
@Serializable
enum class PrinterConnectionType {
    /**
     * Stored data depends on these SerialName strings, so renaming a constant is harmless but
     * changing its string breaks reading.
     */
    @SerialName("bluetooth") BLUETOOTH,
    @SerialName("usb") USB,
    @SerialName("wifi") WIFI,
    @SerialName("network") NETWORK
}
