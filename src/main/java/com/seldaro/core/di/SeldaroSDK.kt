package com.seldaro.core.di

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.resetSeldaroClient
import com.seldaro.core.network.security.CertificatePinning
import com.seldaro.core.network.socket.ISeldaroSocketClient
import io.ktor.client.plugins.logging.LogLevel
import org.koin.core.module.Module

/**
 * Entry point for initializing the Seldaro SDK.
 * Calls [SeldaroKoin.init] behind a once-per-process guard.
 */
object SeldaroSDK {
    /**
     * Volatile so a flag written on one thread is visible to others; stop() clears it so init can
     * run again.
     */
    @Volatile
    private var initialized = false

    /**
     * The **single** SDK bootstrap entry point. Runs [block] on a [SeldaroSDKBuilder],
     * applies the tenant namespace and branding, loads the Koin modules, then applies
     * certificate pins and the environment.
     *
     * @throws SdkAlreadyInitializedException if called again before [stop].
     * @throws IllegalStateException if `appId` is empty, `brandSeedColor` is zero,
     * or coreModule is not among the loaded modules.
     */
    fun init(block: SeldaroSDKBuilder.() -> Unit) {
        if (initialized) {
            throw SdkAlreadyInitializedException(
                "SeldaroSDK.init may only be called once per process. " +
                    "Call SeldaroSDK.stop() before re-initialising for a different tenant."
            )
        }
        // Validation and config writes run only after the whole block, so the order of assignments
        // inside the block doesn't matter.
        val builder = SeldaroSDKBuilder().apply(block)

        // Tenant-namespace validation — fail fast with actionable DX messages.
        check(builder.appId.isNotEmpty()) {
            "SeldaroSDK.init requires a non-empty `appId`. " +
                "Add `appId = \"com.example.yourapp\"` to the init block."
        }
        // Zero counts as unset; resetTenantNetworkState restores it to zero.
        check(builder.brandSeedColor != 0UL) {
            "SeldaroSDK.init requires a non-zero `brandSeedColor` (ARGB-packed ULong). " +
                "Add `brandSeedColor = 0xFF00796BUL` to the init block."
        }

        // Wire executable callbacks (token provider, unauthorized handler).
        builder.tokenProviderFn?.let { SeldaroClientConfig.tokenProvider = it }
        builder.onUnauthorizedFn?.let { SeldaroClientConfig.onUnauthorized = it }

        // Apply tenant namespace + branding to SeldaroClientConfig before Koin init.
        SeldaroClientConfig.appId = builder.appId
        // An empty apiKey or empty branding leaves the current SeldaroClientConfig value
        // untouched.
        if (builder.apiKey.isNotEmpty()) SeldaroClientConfig.apiKey = builder.apiKey
        SeldaroClientConfig.brandSeedColor = builder.brandSeedColor
        if (builder.brandAppName.isNotEmpty()) SeldaroClientConfig.brandAppName = builder.brandAppName
        if (builder.brandTagline.isNotEmpty()) SeldaroClientConfig.brandTagline = builder.brandTagline

        SeldaroKoin.init(builder.buildModuleList())

        // Resolve the config before cert pins and environment are applied, so a
        // missing coreModule fails fast with an actionable message.
        val config: SeldaroConfig = try {
            SeldaroConfig.shared()
        } catch (e: IllegalStateException) {
            // Rewraps with guidance and keeps the original exception as the cause.
            throw IllegalStateException(
                "SeldaroSDK.init requires coreModule in your Koin modules { ... } block. " +
                    "Add `+coreModule` so SeldaroConfig is registered before init completes.",
                e
            )
        }

        // Register certificate pins only when some were supplied; fail-closed is opt-in.
        if (builder.certificatePins.isNotEmpty()) {
            CertificatePinning.configureDefaults(builder.certificatePins)
        }
        // Only true is applied, even with no pins; stop() sets it back to false.
        if (builder.failClosedPinning) CertificatePinning.failClosed = true

        // env is applied first, so a non-blank apiBaseUrl is always applied last.
        builder.env?.let { config.setup(it) }
        if (builder.apiBaseUrl.isNotBlank()) config.setupFor(builder.apiBaseUrl)
        // If any earlier step throws, the flag stays false and init may be retried; Koin may
        // already be running, and SeldaroKoin.init then loads the modules into it.
        initialized = true
    }

    /**
     * Bootstraps Koin directly from [modules]. Prefer [init] (builder DSL) in app code so
     * branding and the single base-URL scheme stay in one place.
     */
    @Deprecated(
        message = "This overload bypasses the once-per-process guard and the mandatory " +
            "appId / brandSeedColor / cert-pin ordering. Use SeldaroSDK.init { ... } instead " +
            "(or SeldaroKoin.init(modules) to only load Koin modules).",
        replaceWith = ReplaceWith("SeldaroKoin.init(modules)", "com.seldaro.core.di.SeldaroKoin")
    )
    /**
     * Never sets `initialized`, so a later init { } call is still accepted.
     */
    fun init(modules: List<Module>) = SeldaroKoin.init(modules)

    inline fun <reified T : Any> get(): T = SeldaroKoin.get()

    inline fun <reified T : Any> getOrNull(): T? = SeldaroKoin.getOrNull()

    fun stop() {
        // Best-effort WebSocket teardown before Koin stops.
        if (SeldaroKoin.isStarted()) {
            // The client is resolved through Koin, so this must run before Koin stops; a failure
            // is logged and teardown continues.
            try {
                SeldaroKoin.getOrNull<ISeldaroSocketClient>()?.disconnect()
            } catch (e: Exception) {
                SeldaroLogger.w("SeldaroSDK", "Socket teardown during stop() failed: ${e.message}")
            }
        }
        // Cancel every in-flight SDK coroutine before Koin tears down.
        SeldaroScope.cancelAll()
        SeldaroKoin.stop()
        // Drop the per-tenant network state so a re-init starts from a clean config.
        resetTenantNetworkState()
        // Cleared last; if an earlier step throws, init stays blocked.
        initialized = false
    }

    /**
     * Clears the tenant-bound values in [SeldaroClientConfig] (auth callbacks,
     * headers, branding), resets certificate pinning and the shared client.
     */
    private fun resetTenantNetworkState() {
        SeldaroClientConfig.tokenProvider = null
        SeldaroClientConfig.onUnauthorized = null
        SeldaroClientConfig.refreshOnUnauthorized = null
        SeldaroClientConfig.networkLogLevel = LogLevel.NONE
        SeldaroClientConfig.appId = ""
        SeldaroClientConfig.apiKey = ""
        SeldaroClientConfig.brandSeedColor = 0UL
        SeldaroClientConfig.brandAppName = ""
        SeldaroClientConfig.brandTagline = ""
        CertificatePinning.clearAll()
        // Restores pinning to off and fail-open, matching a never-initialised process.
        CertificatePinning.enabled = false
        CertificatePinning.failClosed = false
        resetSeldaroClient()
    }

    /**
     * Explicit shutdown hook; equivalent to [stop] but reads more naturally at
     * lifecycle teardown sites.
     */
    fun shutdown() {
        SeldaroLogger.d("SeldaroSDK", "shutdown — full stop()")
        stop()
    }
}
