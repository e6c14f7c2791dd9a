package com.seldaro.printing.discovery

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.api.DiscoveryFilter
import com.seldaro.printing.model.DeviceId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/**
 * Runs the sources that can find a transport in the filter side by side and merges what they
 * see. Each device is emitted once per collection, and a failing source ends alone.
 */
class DiscoveryAggregator(private val sources: List<PrinterDiscovery>) {

    fun discover(filter: DiscoveryFilter): Flow<DiscoveredPrinter> = flow {
        val seen = HashSet<DeviceId>()
        sources
            .filter { source -> source.transports.any { it in filter.transports } }
            .map { source ->
                source.discover().catch { e ->
                    SeldaroLogger.w(TAG, "${source::class.simpleName} failed: ${e.message}")
                }
            }
            .merge()
            .collect { printer ->
                if (printer.transportType in filter.transports && seen.add(printer.deviceId)) emit(printer)
            }
    }

    private companion object {
        const val TAG = "DiscoveryAggregator"
    }
}
