package com.seldaro.commerce.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

// Runs [clear] on the receiver whenever the broadcast app id differs from the last known one.
internal fun <T> T.clearOnTenantSwitch(clear: T.() -> Unit): T {
    // Baseline is the app id at creation, so rebroadcasting the same id never clears.
    var appId = SeldaroClientConfig.appId
    TenantSwitchBroadcast.subscribe { newAppId ->
        if (newAppId != appId) {
            appId = newAppId
            this.clear()
        }
    }
    return this
}
