/*
 * Browses two DNS-SD service types at once and resolves each service found into a
 * DiscoveredPrinter whose DeviceId carries the resolved host and port. Found services go into a
 * shared queue and are resolved one at a time: a service found while nothing is resolving starts
 * the chain, and each resolve callback, whether it succeeds or fails, pulls the next item. The
 * queue and the resolving flag are read and changed only under the queue's lock, because both the
 * discovery and the resolve callbacks touch them. Cancelling the collector stops every discovery
 * listener.
 */
package com.seldaro.printing.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.seldaro.printing.api.DiscoveredPrinter
import com.seldaro.printing.model.DeviceId
import com.seldaro.printing.model.TransportType
import com.seldaro.printing.permission.AndroidPermissionsHolder
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Network printers announced over mDNS/DNS-SD: `_ipp._tcp` as IPP, `_pdl-datastream._tcp` (raw
 * port 9100) as TCP. Browses until the collector cancels; without a context nothing is found.
 */
class MdnsDiscovery : PrinterDiscovery {
    override val transports: Set<TransportType> = setOf(TransportType.Ipp, TransportType.Tcp)

    override fun discover(): Flow<DiscoveredPrinter> = callbackFlow {
        val nsd = AndroidPermissionsHolder.context?.getSystemService(Context.NSD_SERVICE) as? NsdManager
        // With no context or no NSD service, the flow completes without emitting anything.
        if (nsd == null) {
            close()
            return@callbackFlow
        }
        val queue = ArrayDeque<Pair<NsdServiceInfo, TransportType>>()
        var resolving = false
        fun resolveNext() {
            // Taking an item and setting the flag happen under one lock, so an empty queue clears
            // resolving and the next found service restarts the chain.
            val (next, type) = synchronized(queue) {
                val item = queue.removeFirstOrNull()
                resolving = item != null
                item
            } ?: return
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    // A resolved service without a host address is skipped. trySend does not
                    // suspend, which is why it can be called inside this callback.
                    resolved.host?.hostAddress?.let { host ->
                        trySend(DiscoveredPrinter(deviceId(resolved, host, type), resolved.serviceName, type))
                    }
                    resolveNext()
                }

                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = resolveNext()
            })
        }
        val listeners = SERVICE_TYPES.map { (serviceType, transport) ->
            val listener = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    // The flag is set in the same lock as the enqueue, so only the callback that
                    // found the chain idle calls resolveNext and two resolves never overlap.
                    val idle = synchronized(queue) {
                        queue.addLast(info to transport)
                        (!resolving).also { resolving = true }
                    }
                    if (idle) resolveNext()
                }

                override fun onServiceLost(info: NsdServiceInfo) = Unit
                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            }
            nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
            listener
        }
        // runCatching keeps one failing stop from skipping the other listener.
        awaitClose { listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } } }
    }

    private fun deviceId(info: NsdServiceInfo, host: String, transport: TransportType): DeviceId {
        if (transport == TransportType.Tcp) return DeviceId.tcp(host, info.port)
        // The TXT key "rp" names the printer's resource path, e.g. "ipp/print".
        val path = info.attributes["rp"]?.decodeToString().orEmpty()
        return if (path.isEmpty()) DeviceId.ippTcp(host, info.port) else DeviceId.parse("ipp-tcp://$host:${info.port}/$path")
    }

    private companion object {
        val SERVICE_TYPES = listOf(
            "_ipp._tcp." to TransportType.Ipp,
            "_pdl-datastream._tcp." to TransportType.Tcp,
        )
    }
}
