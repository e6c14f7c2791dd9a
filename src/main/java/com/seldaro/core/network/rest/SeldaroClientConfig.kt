package com.seldaro.core.network.rest

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.logging.LogLevel

/**
 * Static SDK-wide configuration shared by the network clients.
 */
object SeldaroClientConfig {
    /** Identifies the issuing app. */
    @Volatile var appId: String = ""
    @Volatile var apiKey: String = ""
    val SDK_VERSION: String = "3.0.7"
    /** Optional brand seed color. */
    @Volatile var brandSeedColor: ULong = 0UL
    /** Optional. Absent by default. */
    @Volatile var tokenProvider: (() -> String?)? = null
    /** Optional. Called when a request is unauthorized. */
    @Volatile var onUnauthorized: (() -> Unit)? = null
    @Volatile var refreshOnUnauthorized: (suspend () -> Boolean)? = null
    /** OFF by default. */
    @Volatile var networkLogLevel: LogLevel = LogLevel.NONE

    /**
     * Both branding strings default to empty.
     */
    @Volatile var brandAppName: String = ""
    @Volatile var brandTagline: String = ""

    /** Hook that installs extra plugins on the HTTP client configuration; no-op by default. */
    var extraPluginInstaller: HttpClientConfig<*>.() -> Unit = {}
}
