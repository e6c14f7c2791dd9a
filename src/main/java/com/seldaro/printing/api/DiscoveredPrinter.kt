package com.seldaro.printing.api

import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType

/**
 * A printer observed during a `discover(...)` scan.
 */
data class DiscoveredPrinter(
    val deviceId: DeviceId,
    val name: String,
    val transportType: TransportType,
    val rssi: Int? = null,
    val mfiSupported: Boolean? = null,
)
