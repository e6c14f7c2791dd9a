package com.seldaro.printing.discovery

import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.model.TransportType
import kotlinx.coroutines.flow.Flow

/**
 * One source of printers for a `discover(...)` scan, installed into the registry.
 */
interface PrinterDiscovery {
    /** The transports whose printers this source can find. */
    val transports: Set<TransportType>

    /** Emits each printer this source sees; completes when its scan ends or runs until cancelled. */
    fun discover(): Flow<DiscoveredPrinter>
}
