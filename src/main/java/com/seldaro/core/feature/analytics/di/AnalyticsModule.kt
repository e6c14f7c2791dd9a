/*
 * Registers the analytics singletons with Koin and links the one shared AnalyticsHandler to
 * tenant-switch broadcasts, passing each app id to it.
 */
package com.seldaro.core.feature.analytics.di

import com.seldaro.core.feature.analytics.network.AnalyticsNetwork
import com.seldaro.core.feature.analytics.network.IAnalyticsNetwork
import com.seldaro.core.feature.analytics.tracking.AnalyticsHandler
import com.seldaro.core.feature.analytics.tracking.TrackingNetwork
import com.seldaro.core.multitenant.TenantSwitchBroadcast
import org.koin.dsl.bind
import org.koin.dsl.module

val analyticsModule = module {
    // One instance serves requests for both AnalyticsNetwork and IAnalyticsNetwork.
    single { AnalyticsNetwork() } bind IAnalyticsNetwork::class
    single { TrackingNetwork() }
    single {
        AnalyticsHandler().also {
            // Runs once, when Koin first builds the handler, so the subscription starts only then.
            TenantSwitchBroadcast.subscribe { appId -> it.notifyTenantSwitch(appId) }
        }
    }
}
