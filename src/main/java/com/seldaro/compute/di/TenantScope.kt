package com.seldaro.compute.di

import com.seldaro.core.multitenant.TenantSwitchBroadcast
import com.seldaro.core.network.rest.SeldaroClientConfig

/**
 * Runs [clear] on this instance whenever [TenantSwitchBroadcast] reports a switch to an app id
 * other than the one last seen. The app id current at registration time is the starting point,
 * so a broadcast of the same app id does nothing. Returns this instance unchanged.
 */
fun <T : Any?> T.clearOnTenantSwitch(clear: T.() -> Unit): T =
    apply {
        // Each call keeps its own last app id.
        var lastAppId: String? = SeldaroClientConfig.appId
        TenantSwitchBroadcast.subscribe { newAppId ->
            if (newAppId != lastAppId) {
                // Updated before clear runs, so repeats of this app id stay ignored even if clear
                // throws.
                lastAppId = newAppId
                this.clear()
            }
        }
    }
