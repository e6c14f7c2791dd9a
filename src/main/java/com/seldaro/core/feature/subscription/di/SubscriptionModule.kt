/*
 * Registers the subscription network client and handler as Koin singletons; when the handler is
 * first created it subscribes to tenant switches, so each switch clears its cached subscription.
 */
package com.seldaro.core.feature.subscription.di

import com.seldaro.core.feature.subscription.handler.SubscriptionHandler
import com.seldaro.core.feature.subscription.network.SubscriptionNetwork
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import org.koin.core.module.Module
import org.koin.dsl.module

val subscriptionModule: Module = module {
    single { SubscriptionNetwork() }
    single {
        SubscriptionHandler().also { handler ->
            // Drop the cached subscription whenever the active tenant changes
            TenantSwitchBroadcast.subscribe { handler.clear() }
        }
    }
}
