package com.seldaro.business.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

// Reacts to the tenant-switch signal from [TenantSwitchBroadcast]:
// `clearOnTenantSwitch { it.clear() }` runs [clear] on the receiver whenever the
// broadcast reports an app id different from the last one seen, so per-tenant
// state held by the receiver is dropped as soon as the active tenant changes.

internal fun <T> T.clearOnTenantSwitch(clear: T.() -> Unit): T {
    // Seeded with the current app id, so a broadcast that repeats the active tenant never triggers
    // a clear.
    var lastAppId = SeldaroClientConfig.appId
    TenantSwitchBroadcast.subscribe { newAppId ->
        if (newAppId != lastAppId) {
            lastAppId = newAppId
            clear()
        }
    }
    // Returns the receiver so registration can be chained where the value is created.
    return this
}
