/*
 * Registers the printing SDK in Koin as singletons. These cover the transport, the protocol
 * handler, the saved-config repository, a job queue built on a SQL store and retry policy, and a
 * registry with Bluetooth, mDNS and USB discovery installed. Resolving PrintingApi builds the
 * facade from the queue and registry, and it also publishes the facade to PrintingApi.shared.
 */
package com.seldaro.printing.di

import com.seldaro.printing.api.PrinterRegistry
import com.seldaro.printing.api.PrintingApi
import com.seldaro.printing.api.RealPrintingApi
import com.seldaro.printing.discovery.BluetoothDiscovery
import com.seldaro.printing.discovery.MdnsDiscovery
import com.seldaro.printing.discovery.UsbDiscovery
import com.seldaro.printing.handler.PrinterHandler
import com.seldaro.printing.permission.PrintingPermissions
import com.seldaro.printing.queue.PrintJobStore
import com.seldaro.printing.queue.PrintQueue
import com.seldaro.printing.queue.RetryPolicy
import com.seldaro.printing.queue.SqlPrintJobStore
import com.seldaro.printing.repository.PrinterConfigRepository
import com.seldaro.printing.transport.PlatformPrintService
import com.seldaro.printing.transport.createPlatformPrintService

import org.koin.dsl.module

/**
 * Koin module for the printing SDK.
 */
val printingModule = module {
    // Transport — expect/actual factory
    single<PlatformPrintService> { createPlatformPrintService() }

    // Protocol handler
    single { PrinterHandler() }

    // Repository for saved printer configurations
    single { PrinterConfigRepository() }

    // Persistent job queue
    single<PrintJobStore> { SqlPrintJobStore() }
    single { RetryPolicy.default }
    // The queue takes the store and policy resolved from this module. Replacing either binding
    // changes how the queue persists jobs or retries them.
    single { PrintQueue(get<PrintJobStore>(), get<RetryPolicy>()) }

    // Discovery plugins
    single {
        // The three discovery plugins are installed before the registry is handed out, in
        // Bluetooth, mDNS, USB order.
        PrinterRegistry().apply {
            installDiscovery(BluetoothDiscovery())
            installDiscovery(MdnsDiscovery())
            installDiscovery(UsbDiscovery())
        }
    }

    // Permissions facade
    single { PrintingPermissions() }

    // Public facade
    single<PrintingApi> {
        val api = RealPrintingApi(
            queue = get<PrintQueue>(),
            registry = get<PrinterRegistry>(),
        )
        // Because single caches the instance, shared is set only when this binding is first
        // resolved. Before that, it keeps any value set earlier, such as by bootstrapPrintingApi.
        PrintingApi.shared = api
        api
    }
}

/**
 * Sets the shared [PrintingApi] instance.
 */
fun bootstrapPrintingApi(api: PrintingApi) {
    // Sets shared directly and bypasses Koin. A later first resolution of the Koin binding
    // overwrites this value.
    PrintingApi.shared = api
}
