/*
 * Lists the printer connection kinds, each carrying a lowercase string equal to its serialized
 * name.
 */
package com.seldaro.core.feature.hardware.printer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Deprecated(
    message = "Moved to com.seldaro.printing (sdk/printing); this copy is unregistered and will be removed after apps migrate off hardwareModule",
    level = DeprecationLevel.WARNING,
)
@Serializable
enum class PrinterConnectionType(val value: String) {
    /**
     * SerialName fixes the encoded form, so renaming a constant keeps stored configs decodable.
     */
    @SerialName("bluetooth")
    BLUETOOTH("bluetooth"),

    @SerialName("usb")
    USB("usb"),

    @SerialName("wifi")
    WIFI("wifi"),

    @SerialName("network")
    NETWORK("network"),
}
